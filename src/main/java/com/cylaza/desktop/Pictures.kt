/*
 * Loads a picture file into a white-backed RGB image that stands the way its JPEG orientation tag
 * asks and fits within a cap on its long side, and prepares images for saving as JPEG. load reads
 * the file through ImageIO, reads the tag with orientation, applies it through upright, flattens
 * the result with opaque and shrinks it with Raster.resized. turned maps quarter turns onto the
 * same tag values, so one drawing routine serves both. forJpeg asks isNeutral whether a one-byte
 * grey image can stand in for the colours.
 */
package com.cylaza.desktop

import com.cylaza.desktop.imaging.Raster
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.DataInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.roundToInt

/**
 * Reads a picture, turns it the way its EXIF tag says, and sizes it down to a long-side cap.
 */
object Pictures {

    /** Reads a picture and brings it to the long-side cap. */
    fun load(file: File, maxSide: Int = 4096): BufferedImage? {
        // A file ImageIO cannot read, or that makes it throw, gives null rather than an exception.
        val source = try { ImageIO.read(file) } catch (e: Exception) { null } ?: return null
        // Only JPEG files are searched for an orientation tag; the rest count as tag 1, which
        // upright leaves untouched.
        val jpeg = file.extension.lowercase() in setOf("jpg", "jpeg")
        val upright = opaque(upright(source, if (jpeg) orientation(file) else 1))
        val longSide = maxOf(upright.width, upright.height)
        // Pictures already within the cap come back at their own size, so the result is never
        // enlarged.
        if (longSide <= maxSide) return upright
        // For example, 6000 by 4000 with the cap of 4096 gives a ratio of about 0.683 and a 4096
        // by 2731 result; maxOf(1, …) keeps a very thin side from rounding to zero.
        val ratio = maxSide.toDouble() / longSide
        return Raster.resized(
            upright,
            maxOf(1, (upright.width * ratio).roundToInt()),
            maxOf(1, (upright.height * ratio).roundToInt()),
        )
    }

    /** Turns a picture a quarter, half, or three quarters of the way around. */
    fun turned(image: BufferedImage, quarterTurns: Int): BufferedImage {
        // Brings any count, negative or large, into 0 to 3; -1 becomes 3, a quarter turn to the
        // left.
        val turns = ((quarterTurns % 4) + 4) % 4
        if (turns == 0) return image
        // Quarter turns are expressed as orientation tag values so that upright does the drawing.
        val tag = when (turns) {
            1 -> 6 // a quarter turn to the right
            2 -> 3 // half way around
            else -> 8 // a quarter turn to the left
        }
        return upright(image, tag)
    }

    /** A grey image when the colors carry nothing: one byte a pixel instead of three. */
    fun forJpeg(image: BufferedImage): BufferedImage {
        // Grey images pass through untouched.
        if (image.type == BufferedImage.TYPE_BYTE_GRAY) return image
        val colored = opaque(image)
        // Images with visible colour keep three channels, flattened onto white.
        if (!isNeutral(colored)) return colored
        val gray = BufferedImage(colored.width, colored.height, BufferedImage.TYPE_BYTE_GRAY)
        val row = IntArray(colored.width)
        val out = ByteArray(colored.width)
        for (y in 0 until colored.height) {
            // Reads a whole row at once; setDataElements then writes that row's grey bytes in one
            // call.
            colored.getRGB(0, y, colored.width, 1, row, 0, colored.width)
            for (x in row.indices) {
                // The weights 77, 150 and 29 add up to 256, so the shift by 8 keeps white at 255.
                val c = row[x]
                // The same mix real brightness uses: greens count most, as the eye counts them.
                out[x] = ((((c shr 16) and 0xFF) * 77 + ((c shr 8) and 0xFF) * 150 + (c and 0xFF) * 29) shr 8).toByte()
            }
            gray.raster.setDataElements(0, y, colored.width, 1, out)
        }
        return gray
    }

    /** Whether the colors are there only by accident, as on a photographed sheet of black and white paper. */
    fun isNeutral(image: BufferedImage): Boolean {
        val gap = 15
        // Samples about 512 points along the long side; a 3000 by 2000 picture is checked at every
        // 5th pixel on both axes.
        val step = maxOf(1, maxOf(image.width, image.height) / 512)
        var y = 0
        while (y < image.height) {
            var x = 0
            while (x < image.width) {
                val c = image.getRGB(x, y)
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF
                // One sampled pixel whose channels differ by more than 15, such as 120, 130, 140,
                // is enough to count as coloured.
                if (maxOf(r, g, b) - minOf(r, g, b) > gap) return false
                x += step
            }
            y += step
        }
        return true
    }

    /** A picture flattened onto white. */
    fun opaque(image: BufferedImage): BufferedImage {
        // TYPE_INT_RGB has no alpha, so such images come back as they are, not copied.
        if (image.type == BufferedImage.TYPE_INT_RGB) return image
        val target = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
        val g = target.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, target.width, target.height)
        // Drawing over the white fill turns transparent areas white instead of black.
        g.drawImage(image, 0, 0, null)
        g.dispose()
        return target
    }

    /** The EXIF orientation tag of a JPEG file. 1 is plain, and also the answer when anything goes wrong. */
    fun orientation(file: File): Int = runCatching {
        // A read past the end of the file or an index outside the segment throws, and getOrDefault
        // turns that into 1.
        DataInputStream(file.inputStream().buffered()).use { input ->
            if (input.readUnsignedShort() != 0xFFD8) return 1
            var marker: Int
            var segment: ByteArray
            // Walk the segments until the APP1 one that holds the Exif data.
            do {
                marker = input.readUnsignedShort()
                // Stops at a byte pair that is not a marker, at start of scan or at end of image,
                // since no Exif segment is looked for past those.
                if (marker and 0xFF00 != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) return 1
                // The stored length counts its own two bytes, so the payload is two shorter.
                segment = ByteArray(input.readUnsignedShort() - 2)
                input.readFully(segment)
            } while (marker != 0xFFE1 || segment.size < 14 ||
                String(segment, 0, 6, Charsets.ISO_8859_1) != "Exif\u0000\u0000")
            // The TIFF header after the Exif name starts with II for little-endian or MM for
            // big-endian byte order; only the first byte is checked.
            val little = segment[6].toInt() == 0x49
            // The offset to the first directory is counted from the TIFF header, which starts 6
            // bytes into the segment.
            val table = 6 + segment.u32(little, 10)
            val entries = segment.u16(little, table)
            for (i in 0 until entries) {
                // Each directory entry is 12 bytes and follows a 2-byte count; the tag is in the
                // entry's first two bytes and a short value sits at byte 8.
                val at = table + 2 + i * 12
                if (segment.u16(little, at) == 0x0112) {
                    // Values outside 1 to 8 are treated as plain.
                    val value = segment.u16(little, at + 8)
                    return if (value in 1..8) value else 1
                }
            }
            1
        }
    }.getOrDefault(1)

    /** Turns an image so that it stands the way the scene did. */
    fun upright(image: BufferedImage, orientation: Int): BufferedImage {
        // Orientation 1, and any value outside 2 to 8, needs no change and returns the same image.
        if (orientation !in 2..8) return image
        val w = image.width.toDouble()
        val h = image.height.toDouble()
        // Values 5 to 8 turn by a quarter, so width and height trade places.
        val swap = orientation >= 5
        // The result keeps alpha only when the source has it.
        val target = BufferedImage(
            if (swap) image.height else image.width,
            if (swap) image.width else image.height,
            if (image.colorModel.hasAlpha()) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB,
        )
        val turn = AffineTransform()
        when (orientation) {
            // Each case flips or turns the source and then shifts it back into the target's
            // positive area; the calls apply to points in reverse order.
            2 -> { turn.translate(w, 0.0); turn.scale(-1.0, 1.0) }
            3 -> { turn.translate(w, h); turn.rotate(Math.PI) }
            4 -> { turn.translate(0.0, h); turn.scale(1.0, -1.0) }
            5 -> { turn.rotate(Math.PI / 2.0); turn.scale(1.0, -1.0) }
            // For a 400 by 300 picture with tag 6 the target is 300 by 400; a source point (x, y)
            // lands at (300 − y, x), so the top-left corner goes to the top-right.
            6 -> { turn.translate(h, 0.0); turn.rotate(Math.PI / 2.0) }
            7 -> { turn.translate(h, w); turn.rotate(Math.PI / 2.0); turn.scale(-1.0, 1.0) }
            8 -> { turn.translate(0.0, w); turn.rotate(-Math.PI / 2.0) }
        }
        val g = target.createGraphics()
        // Drawing with the transform places every source pixel at its new position in the target.
        g.drawImage(image, turn, null)
        g.dispose()
        return target
    }

    /**
     * Reads a two-byte unsigned value in the byte order given by the TIFF header.
     */
    private fun ByteArray.u16(little: Boolean, at: Int): Int {
        val a = this[at].toInt() and 0xFF
        val b = this[at + 1].toInt() and 0xFF
        return if (little) a or (b shl 8) else (a shl 8) or b
    }

    /**
     * Four-byte values are read as two halves in the same byte order; a value with its top bit set
     * comes out negative.
     */
    private fun ByteArray.u32(little: Boolean, at: Int): Int =
        if (little) u16(true, at) or (u16(true, at + 2) shl 16) else (u16(false, at) shl 16) or u16(false, at + 2)
}
