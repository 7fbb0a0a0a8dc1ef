/*
 * Evens out uneven lighting on a page image by using a neural restorer as a light estimator.
 * lightOf shrinks the page and builds a prompt image with prompt. It feeds both to the engine at a
 * side chosen by the memory budget. lightMap turns the ratio of the page to the network output
 * into a smooth per-channel light map, and divided scales every full-resolution pixel by the
 * inverse of that map. restore ties these steps together and can cache the map per task in a
 * LightMaps supplied by the caller.
 */
package com.cylaza.desktop.ai

import com.cylaza.desktop.imaging.Parallel
import com.cylaza.desktop.imaging.Picture
import com.cylaza.desktop.imaging.Plane
import com.cylaza.desktop.imaging.Raster
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/* DocRes used as a light-field estimator: the network restores a downscaled copy
 * of the page, the ratio of original to restoration is smoothed into a
 * low-frequency light map, and that map is divided out of the full-resolution
 * page. */
object DocRes {

    private const val NAME = "DocRes"

    val available: Boolean get() = Engines.has(NAME)

    /* Estimated peak memory of one pass at the given side. */
    private fun need(side: Int) = 80_000_000L + side.toLong() * side * 7500

    /* Returns the largest side that fits the memory budget, or null when none does. */
    private fun side(): Int? {
        val budget = Engines.memoryBudget()
        // Sizes are tried largest first, so the first one that fits wins. A budget below
        // need(256), about 571 million, yields null, and restore then returns null.
        return listOf(512, 384, 320, 256).firstOrNull { need(it) <= budget }
    }

    /* Light maps cached per task, so a page is estimated once for each task. */
    class LightMaps { internal val maps = ConcurrentHashMap<Task, Light>() }

    /* Which prompt the estimator is given: DESHADOW gets the page background
     * itself, APPEARANCE its contrast-stretched difference from the page. */
    enum class Task { APPEARANCE, DESHADOW }

    /* Returns the page with its light renormalised, or null when the estimator is
     * unavailable or cannot fit - so the caller can say honestly why nothing changed.
     *
     * `keep` caches the light map per task, so repeated calls for the same page
     * reuse it instead of running the estimator again. */
    fun restore(page: Picture, task: Task, keep: LightMaps? = null): Picture? {
        if (!available) return null
        val light = if (keep == null) lightOf(page, task)
        else synchronized(keep) {
            keep.maps[task] ?: lightOf(page, task)?.also { keep.maps[task] = it }
        }
        return light?.let { divided(page, it) }
    }

    /* Divides every pixel of the page by the bilinearly upsampled light map. */
    internal fun divided(page: Picture, light: Light): Picture {
        val w = page.width
        val h = page.height
        val s = light.side
        val out = Picture(w, h)

        /* Horizontal taps depend only on the column, so solve them once per column
         * rather than once per pixel. */
        val x0 = IntArray(w)
        val tx = FloatArray(w)
        for (x in 0 until w) {
            // Pixel centres map onto the map grid. With w 2048 and s 512, x 0 gives -0.375, which
            // is clamped to 0, and x 2047 gives 511.375, which is clamped to 511.
            val f = ((x + 0.5f) * s / w - 0.5f).coerceIn(0f, s - 1f)
            // Capping the left tap at s - 2 keeps its right neighbour inside the map. At f 511
            // this gives x0 510 with weight 1, so the last column is read in full.
            x0[x] = min(s - 2, f.toInt()).coerceAtLeast(0)
            tx[x] = f - x0[x]
        }
        Parallel.rows(h) { first, last ->
            for (y in first until last) {
                val fy = ((y + 0.5f) * s / h - 0.5f).coerceIn(0f, s - 1f)
                val y0 = min(s - 2, fy.toInt()).coerceAtLeast(0)
                val ty = fy - y0
                val row0 = y0 * s
                val row1 = min(s - 1, y0 + 1) * s
                for (x in 0 until w) {
                    val px0 = x0[x]
                    val px1 = min(s - 1, px0 + 1)
                    val a = tx[x]
                    val p = page.px[y * w + x]
                    var out8 = 0
                    for (c in 0..2) {
                        val top = light.v[(row0 + px0) * 3 + c] * (1 - a) + light.v[(row0 + px1) * 3 + c] * a
                        val bot = light.v[(row1 + px0) * 3 + c] * (1 - a) + light.v[(row1 + px1) * 3 + c] * a
                        // The floor keeps the division finite where the map is zero or below.
                        val illum = (top * (1 - ty) + bot * ty).coerceAtLeast(0.003921569f)
                        // Each pass shifts the earlier channels up, so the channel read from bits
                        // 16-23 ends in the top byte and alpha stays zero. The quotient goes
                        // through Raster.clamp.
                        out8 = (out8 shl 8) or Raster.clamp(((p shr (16 - 8 * c)) and 0xFF) / illum)
                    }
                    out.px[y * w + x] = out8
                }
            }
        }
        return out
    }

    class Light(val side: Int, val v: FloatArray)

    private fun lightOf(page: Picture, task: Task): Light? {
        val s = side() ?: return null

        /**
         * The prompt is built at a fixed 1024 square regardless of page size, then stretched back
         * to the page size and later down to s.
         */
        val photo = stretched(page, 1024, 1024)
        val relit = stretched(prompt(photo, task), page.width, page.height)

        val small = stretched(page, s, s)
        val smallRelit = stretched(relit, s, s)

        val plane = s * s
        val lq = FloatArray(6 * plane)
        /**
         * The layout is channel-planar: planes 0-2 hold the shrunk page and planes 3-5 its prompt,
         * each scaled into 0..1, with channel c taken from bits 8c.
         */
        for (i in 0 until plane) for (c in 0..2) {
            lq[c * plane + i] = ((small.px[i] shr (8 * c)) and 0xFF) / 255f
            lq[(3 + c) * plane + i] = ((smallRelit.px[i] shr (8 * c)) and 0xFF) / 255f
        }
        val result = runCatching {
            // The tensor shape is 1 × 6 × s × s, and any engine exception becomes null instead of
            // propagating.
            Engines.run(NAME, lq, longArrayOf(1, 6, s.toLong(), s.toLong()))
        }.getOrNull() ?: return null
        /**
         * A result shorter than three planes counts as a failed run.
         */
        if (result.size < 3 * plane) return null

        /* The network renders the result with channels reversed from our ARGB ints. */
        val hq = FloatArray(3 * plane)
        for (i in 0 until plane) for (c in 0..2) {
            // The output is converted to interleaved pixel order and cut down to whole levels
            // within 0..255.
            hq[i * 3 + c] = (result[(2 - c) * plane + i] * 255f).coerceIn(0f, 255f).toInt().toFloat()
        }
        return lightMap(small, hq, s)
    }

    /* Bilinear stretch of an image to the given size. */
    internal fun stretched(p: Picture, width: Int, height: Int): Picture {
        val fx = p.width.toFloat() / width
        val fy = p.height.toFloat() / height
        return Raster.remapped(p, width, height, linear = true) { x, y, at ->
            at[0] = ((x + 0.5f) * fx - 0.5f).coerceIn(0f, p.width - 1f)
            at[1] = ((y + 0.5f) * fy - 0.5f).coerceIn(0f, p.height - 1f)
        }
    }

    /* The prompt image DocRes is given alongside the page. Each channel's
     * background is estimated on its own; DESHADOW uses that background directly,
     * APPEARANCE the page's difference from it, inverted and stretched to the
     * full 0..255 range. */
    internal fun prompt(p: Picture, task: Task): Picture {
        val w = p.width
        val h = p.height
        val ch = Array(3) { c ->
            val shift = 16 - 8 * c
            // Channel c = 0 reads bits 16-23, so the planes come out in the order they are
            // repacked below.
            val plane = ByteArray(w * h) { i -> ((p.px[i] shr shift) and 0xFF).toByte() }
            /* Smear away text and linework (wide dilation), THEN estimate the drift
             * with a median. */
            val bg = Raster.median(Raster.dilated(plane, w, h, 7), w, h, 21)
            if (task == Task.DESHADOW) {
                bg
            } else {
                /* Contrast stretch over the whole page, so the response spans the full range. */
                val resp = IntArray(w * h) { i -> 255 - Math.abs((plane[i].toInt() and 0xFF) - (bg[i].toInt() and 0xFF)) }
                // When every response is equal, hi equals lo and the channel becomes all zero,
                // which avoids a division by zero.
                val lo = resp.min()
                val hi = resp.max()
                ByteArray(w * h) { i ->
                    if (hi == lo) 0 else (((resp[i] - lo) * 255f / (hi - lo)) + 0.5f).toInt().toByte()
                }
            }
        }
        // Repacked with the first channel in bits 16-23 and no alpha, matching the order the
        // channels were read.
        val px = IntArray(w * h) { i ->
            ((ch[0][i].toInt() and 0xFF) shl 16) or
                ((ch[1][i].toInt() and 0xFF) shl 8) or
                (ch[2][i].toInt() and 0xFF)
        }
        return Picture(w, h, px)
    }

    /* Turns the network's restored page into a low-frequency light map: the ratio of
     * the original to the restoration, smoothed over paper pixels only by a
     * normalised convolution so that ink does not leak into the estimate. */
    internal fun lightMap(small: Picture, restored: FloatArray, s: Int): Light {
        val plane = s * s
        // The dilation radius scales with s. At 512 it is 3.01, which gives a 7-wide window, while
        // 256 gives 1.51, raised to 2 for a 5-wide window.
        val patch = max(2f, s.toFloat() / 170f)
        val relight = FloatArray(plane * 3)
        val limit = 1f
        val lum = ByteArray(plane)
        for (i in 0 until plane) {
            var l = 0f
            for (c in 0..2) {
                val orig = small.px[i] shr (16 - 8 * c) and 0xFF
                /* Only darkening is kept: the ratio is capped at 1. */
                val t = restored[i * 3 + c].coerceAtLeast(1f)
                relight[i * 3 + c] = min(limit, orig / t)
                // Luminance comes from the restoration, not the original, so the paper test below
                // judges the restored page.
                l += t * arrayOf(0.299f, 0.587f, 0.114f)[c]
            }
            lum[i] = Raster.clamp(l).toByte()
        }

        /* Paper is anything not notably darker than the lightest area nearby; the
         * mask keeps paper and drops ink. */
        val darkAt = Raster.dilated(lum, s, s, 2 * patch.toInt() + 1)
        val mask = FloatArray(plane) { i ->
            if ((lum[i].toInt() and 0xFF) >= 0.85f * (darkAt[i].toInt() and 0xFF)) 1f else 0f
        }

        // sigma stays at 1.5 up to s 510. At 512 it is 1.506, giving box ceil(6.02) = 7, against 6
        // at s 256.
        val sigma = max(1.5, s / 340.0)
        val box = ceil(sigma * 4).toInt()
        val wide = Raster.gaussian(sigma, box)
        // Blurring the 0/1 mask gives the local share of paper, which is the denominator of the
        // normalised convolution.
        val weight = Raster.blurred(mask, s, s, wide)

        /* Normalised convolution: smooth the relight only over pixels judged clean,
         * divided by the smoothed weight. Plain smoothing would let dark ink drag its
         * surroundings down and draw rings around it. */
        val smoothed = FloatArray(plane * 3)
        for (c in 0..2) {
            val masked = FloatArray(plane) { i -> relight[i * 3 + c] * mask[i] }
            val num = Raster.blurred(masked, s, s, wide)
            /* Where almost no clean pixels are near, use the channel's typical
             * background level instead. */
            var acc = 0.0
            var held = 0
            for (i in 0 until plane) if (mask[i] > 0f) { acc += relight[i * 3 + c]; held++ }
            // The fill is the mean relight over paper pixels. With no paper, or a zero mean, it is
            // 1, which leaves those pixels unchanged when divided.
            val fill = if (held > 0 && acc > 0) (acc / held).toFloat() else 1f
            for (i in 0 until plane) {
                // Below 5% local paper weight the quotient would be noisy or undefined, so the
                // fill is used instead.
                smoothed[i * 3 + c] = if (weight[i] <= 0.05f) fill else num[i] / weight[i]
            }
        }
        // Stored interleaved, three floats per map pixel, which is the order divided reads them
        // in.
        return Light(s, smoothed)
    }
}
