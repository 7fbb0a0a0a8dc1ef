/*
 * Produces ARGB images whose background is transparent, by two routes: inkOnly evens the lighting
 * and passes the result to Stamps.withoutPaper, while plainBackground flood-fills border-coloured
 * pixels in Lab space. Both routes end in trim, which crops to pixels with alpha above 20 plus a
 * six-pixel margin.
 */
package com.cylaza.desktop.imaging

import com.cylaza.desktop.Stamps
import java.awt.image.BufferedImage
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Cut a picture loose from its background -> images with transparency. */
object BackgroundRemoval {

    /** Evens out the lighting, drops the paper and keeps only the ink, trimmed to the marks. */
    fun inkOnly(photo: BufferedImage): BufferedImage {
        val p = Picture.of(photo)
        val evened = ScanLooks.evenLight(p, true)
        return trim(Stamps.withoutPaper(evened.toImage()))
    }

    /** For a picture shot on a plain surface: the background colour is taken from the image
     *  border and every pixel near that colour and joined to the border becomes transparent. */
    fun plainBackground(photo: BufferedImage): BufferedImage {
        val p = Picture.of(photo)
        val w = p.width; val h = p.height
        val lab = Raster.lab(p)

        // The background colour: the median over the image border.
        val border = ArrayList<Int>()
        // Top and bottom rows, then left and right columns; corner pixels appear twice, and pushIf
        // ignores the second visit.
        for (x in 0 until w) { border += x; border += (h - 1) * w + x }
        for (y in 0 until h) { border += y * w; border += y * w + w - 1 }
        // Median of one Lab channel over the border, taken per channel, so the reference colour
        // need not match any single pixel.
        fun middle(c: Int) = border.map { lab[it * 3 + c] }.sorted().let { it[it.size / 2] }
        val L0 = middle(0); val A0 = middle(1); val B0 = middle(2)

        fun d(i: Int): Float {               // how far this pixel is from the background colour
            val dl = lab[i * 3] - L0; val da = lab[i * 3 + 1] - A0; val db = lab[i * 3 + 2] - B0
            // Lightness differences are weighted by 0.5, so a shading change counts less than an
            // equal shift in a or b.
            return sqrt(dl * dl * 0.5f + da * da + db * db)
        }

        // The background's spread, measured on the border, then some headroom on top.
        val s = border.map { d(it) }.sorted()
        // 75th percentile, so up to a quarter of the border can be touching objects without
        // raising the threshold.
        val spread = s[s.size * 3 / 4]
        // Example: spread 5 gives lo = max(10, 12) = 12 and hi = 26.
        val lo = max(10f, spread * 1.6f + 4f)
        val hi = lo + 14f

        // Background = near the colour of the border AND joined to it.
        val bg = BooleanArray(w * h)
        // Explicit stack avoids deep recursion; bg is set before each push, so a pixel enters at
        // most once and w*h slots suffice.
        val stack = IntArray(w * h)
        var sp = 0
        fun pushIf(i: Int) { if (!bg[i] && d(i) < hi) { bg[i] = true; stack[sp++] = i } }
        for (i in border) pushIf(i)
        while (sp > 0) {
            val i = stack[--sp]; val x = i % w; val y = i / w
            if (x > 0) pushIf(i - 1); if (x < w - 1) pushIf(i + 1)
            // 4-connected fill: background-coloured areas enclosed by the object are never reached
            // and stay opaque.
            if (y > 0) pushIf(i - w); if (y < h - 1) pushIf(i + w)
        }

        // What is not background stays opaque.  Background pixels fade in as their colour moves
        // away from the background colour, so soft edges keep a gradient.
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val row = IntArray(w)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val i = y * w + x
                val a = if (!bg[i]) 255
                        else (((d(i) - lo) / (hi - lo)).coerceIn(0f, 1f) * 255).toInt()
                row[x] = (a shl 24) or p.px[i]
            }
            out.setRGB(0, y, w, 1, row, 0, w)
        }
        return trim(out)
    }

    /** Crop the image down to its opaque pixels, plus a small margin. */
    fun trim(image: BufferedImage): BufferedImage {
        var l = image.width; var t = image.height; var r = 0; var b = 0
        val row = IntArray(image.width)
        for (y in 0 until image.height) {
            image.getRGB(0, y, image.width, 1, row, 0, image.width)
            // Alpha above 20 counts as content, so faint faded edges do not widen the crop.
            for (x in row.indices) if (row[x] ushr 24 > 20) {
                if (x < l) l = x; if (x > r) r = x; if (y < t) t = y; if (y > b) b = y
            }
        }
        if (r < l || b < t) return image             // nothing opaque to crop to -- leave it be
        val pad = 6
        val x0 = max(0, l - pad); val y0 = max(0, t - pad)
        // The margin is clamped to the image edges; getSubimage shares pixel data with the source
        // image.
        return image.getSubimage(x0, y0,
            min(image.width, r + 1 + pad) - x0, min(image.height, b + 1 + pad) - y0)
    }
}
