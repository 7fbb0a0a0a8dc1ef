/*
 * Draws handwritten strokes into a new ARGB image. render finds the bounding box of all points
 * plus a margin and sizes the image from it. For each stroke it calls marks to get positioned
 * circles, paints them onto a full-size layer and composites that layer at a fixed opacity. Once
 * every stroke is done, grain lowers the alpha of the whole image in place. WIDTH is shared by the
 * margin and by every mark width, so changing it changes both.
 */
package com.cylaza.desktop

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Turns the raw writing samples into ink that looks laid down by a pen rather than drawn with a mouse.
 *
 * How it works, in order:
 *
 *  1. Each stroke is resampled along the curve into closely spaced points, so the marks follow arc length rather than the
 *     timing of the input samples.
 *  2. Thickness and lightness come from speed: fast parts get a thinner, paler mark, very slow parts a slightly wider, full one.
 *  3. The start of a stroke grows from a thinner mark, and the end tapers, more strongly when the stroke ended fast.
 *  4. The marks of one stroke are painted as filled circles onto their own layer, and each layer is composited onto the image
 *     at one opacity.
 *  5. Finally the alpha is modulated by two scales of noise, so the ink looks taken up unevenly by the paper.
 */
object SignatureInk {

    /**
     * Base mark width in stroke units. Final widths stay between 0.35 and about 1.34 times this.
     */
    const val WIDTH = 2.6f

    /** Renders the strokes to an image just big enough to hold them. Null when they hold no points.
     *
     *  [scale] is the number of output pixels per unit of stroke coordinates. */
    fun render(strokes: List<List<InkPoint>>, ink: Color, scale: Float = 4f): BufferedImage? {
        val all = strokes.flatten()
        if (all.isEmpty()) return null

        // The margin is 7.8 units, wider than half the widest mark, so circles at the extreme
        // points stay inside the image.
        val margin = WIDTH * 3f
        val ox = all.minOf { it.x } - margin
        val oy = all.minOf { it.y } - margin
        // Example: x spans 0..10 at scale 4, so ox = -7.8 and the span is 25.6 units, giving 102.4
        // pixels. That truncates to 102, and the +1 makes 103 to cover the lost fraction.
        val w = max(1, ((all.maxOf { it.x } + margin - ox) * scale).toInt() + 1)
        val h = max(1, ((all.maxOf { it.y } + margin - oy) * scale).toInt() + 1)
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)

        for (stroke in strokes) {
            val marks = marks(stroke)
            // Only an empty stroke yields no marks.
            if (marks.isEmpty()) continue

            // Each stroke is painted to its own layer and the layers are laid with src-over at 0.94, so the overlapping marks of
            // one stroke don't build up, while strokes crossing each other do darken.
            val stamp = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            val g = stamp.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            for (m in marks) {
                // Lighten each channel toward white by the mark's own pale.
                val p = m.pale
                g.color = Color(mix(ink.red, p), mix(ink.green, p), mix(ink.blue, p))
                // r is the diameter in pixels. Subtracting r/2 centres the circle on the mark's
                // point.
                val r = m.width * scale
                g.fill(Ellipse2D.Float((m.x - ox) * scale - r / 2, (m.y - oy) * scale - r / 2, r, r))
            }
            g.dispose()

            val c = img.createGraphics()
            c.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.94f)
            c.drawImage(stamp, 0, 0, null)
            c.dispose()
        }

        // Grain runs once, after all layers are composited, so it acts on the combined alpha.
        grain(img, scale)
        return img
    }

    /**
     * Pale 0 keeps the channel and pale 1 gives 255. For example, channel 40 with pale 0.26 gives
     * 40 + 215 × 0.26 = 95.9, which becomes 95.
     */
    private fun mix(channel: Int, pale: Float): Int = (channel + (255 - channel) * pale).toInt().coerceIn(0, 255)

    // =====================================================================================
    //  The ink, worked into the paper
    // =====================================================================================

    /** Integer hash of a lattice point to the unit interval. */
    private fun lattice(ix: Int, iy: Int, salt: Long): Float {
        // Coordinates and salt are mixed by xor-shift and multiply rounds. Only the low 16 bits
        // are kept, and dividing by 0xFFFF maps them into [0, 1].
        var h = ix * -7046029254386353131L + iy * -4417276706812531889L + salt
        h = h xor (h ushr 30); h *= -4658895280553007687L
        h = h xor (h ushr 27); h *= -7723592293110705685L
        h = h xor (h ushr 31)
        return (h and 0xFFFF).toFloat() / 0xFFFF
    }

    /** Smoothly interpolated value noise over a lattice of [cell]-sized squares. */
    private fun noise(x: Float, y: Float, cell: Float, salt: Long): Float {
        val fx = x / cell; val fy = y / cell
        val ix = floor(fx).toInt(); val iy = floor(fy).toInt()
        val tx = fx - ix; val ty = fy - iy
        // Smoothstep easing flattens the slope at cell edges, so cell boundaries don't show as
        // creases.
        val sx = tx * tx * (3 - 2 * tx); val sy = ty * ty * (3 - 2 * ty)
        val a = lattice(ix, iy, salt) * (1 - sx) + lattice(ix + 1, iy, salt) * sx
        val b = lattice(ix, iy + 1, salt) * (1 - sx) + lattice(ix + 1, iy + 1, salt) * sx
        // This blends the four corner values bilinearly, so the result stays within [0, 1].
        return a * (1 - sy) + b * sy
    }

    /**
     * Breaks up the alpha with paper grain: a coarse noise field for the patches and a fine one for the ragged edge,
     * blended together. Ink is never added, only taken away.
     */
    private fun grain(img: BufferedImage, scale: Float) {
        // The floors keep cells at least 2 and 1 pixels wide at small scales. At the default scale
        // of 4, coarse is 6.4 px and fine is 2.4 px.
        val coarse = max(2f, scale * 1.6f)   // the patches
        val fine = max(1f, scale * 0.6f)     // the ragged edge

        for (y in 0 until img.height) {
            for (x in 0 until img.width) {
                val px = img.getRGB(x, y)
                val a = px ushr 24
                // Fully transparent pixels are skipped, so grain never puts ink where there was
                // none.
                if (a == 0) continue
                val big = noise(x.toFloat(), y.toFloat(), coarse, 1L)
                val small = noise(x.toFloat(), y.toFloat(), fine, 2L)
                // Mostly the coarse field, partly the fine one; the floor keeps at least 80% of the original alpha.
                val k = 0.6f * big + 0.4f * small
                // k lies in [0, 1], so the factor lies in [0.8, 1.0]. For example, alpha 240 with
                // k 0.5 becomes 216.
                val out = (a * (0.80f + 0.20f * k)).toInt().coerceIn(0, 255)
                // The colour bits are kept and only alpha is replaced.
                img.setRGB(x, y, (out shl 24) or (px and 0xFFFFFF))
            }
        }
    }

    /** One planted mark: a filled circle of the given width and lightness. */
    data class Mark(val x: Float, val y: Float, val width: Float, val pale: Float)

    /** Lays the pen down along the resampled curve, with the width and lightness it held there. */
    fun marks(stroke: List<InkPoint>): List<Mark> {
        if (stroke.isEmpty()) return emptyList()

        /**
         * A single point becomes one full-strength dot, since there is no motion to measure speed
         * from.
         */
        if (stroke.size < 2) return listOf(Mark(stroke[0].x, stroke[0].y, WIDTH * 1.15f, 0f))

        // resample by arc length, not by the samples we happened to be given
        val dense = ArrayList<InkPoint>()
        dense.add(stroke[0])
        for (i in 1 until stroke.size) {
            val a = stroke[i - 1]; val b = stroke[i]
            val len = hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat()
            // Each segment is cut into steps of at most about 0.3 units. A length of 1 gives n =
            // 3, with points at t = 1/3, 2/3 and 1. A zero-length segment still adds one duplicate
            // point. The start point isn't re-added because the previous segment ended on it.
            val n = (len / 0.3f).toInt().coerceAtLeast(1)
            for (k in 1..n) {
                val t = k / n.toFloat()
                // Time is interpolated linearly and truncated to a whole value.
                dense.add(InkPoint(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.time + ((b.time - a.time) * t).toLong()))
            }
        }

        val arc = FloatArray(dense.size)
        for (i in 1 until dense.size) {
            arc[i] = arc[i - 1] + hypot((dense[i].x - dense[i - 1].x).toDouble(), (dense[i].y - dense[i - 1].y).toDouble()).toFloat()
        }
        /**
         * arc[0] is 0, so total is the whole stroke length.
         */
        val total = arc.last()

        // speed at each mark, measured over a window so it is a number rather than a jitter
        val speed = dense.indices.map { i ->
            val win = 8
            // The window reaches 8 points each side and is clamped at the ends, so marks near an
            // end use a shorter, one-sided window.
            val lo = maxOf(0, i - win); val hi = minOf(dense.size - 1, i + win)
            val dt = (dense[hi].time - dense[lo].time) / 1000f
            // If the elapsed time is tiny or zero, for example when all samples share a timestamp,
            // speed falls back to 400.
            if (dt > 0.0005f) (arc[hi] - arc[lo]) / dt else 400f
        }
        /**
         * This averages the speed of the last 12 marks, or of all marks when there are fewer, to
         * judge how fast the stroke ended.
         */
        val tail = speed.takeLast(12).average().toFloat()

        return dense.indices.map { i ->
            // faster => thinner and paler
            val s = speed[i]
            // quick is 0 at speed 150 or below and 1 at 1500 or above. For example, speed 825
            // gives quick 0.5, width 0.95 × WIDTH and pale 0.13.
            val quick = ((s - 150f) / 1350f).coerceIn(0f, 1f)
            var w = WIDTH * (1.2f - 0.5f * quick)
            var pale = 0.26f * quick
            // very slow => a little wider and fully saturated
            if (s < 50f) {
                w *= 1.12f
                pale = 0f
            }

            // the start grows in: pen meets paper
            val from = min(1f, arc[i] / 2.5f)
            w *= 0.75f + 0.25f * from
            // the end tapers, harder when the stroke ended fast
            val toLeft = min(1f, (total - arc[i]) / 10f)
            w *= 1f - (1f - toLeft) * (if (tail > 600f) 0.7f else 0.35f)

            // The 0.35 floor keeps the tapered tip from vanishing.
            Mark(dense[i].x, dense[i].y, maxOf(0.35f, w), pale)
        }
    }
}
