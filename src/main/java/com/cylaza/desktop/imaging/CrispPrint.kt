/*
 * Redraws a photographed or scanned page at a new size, turning soft, unevenly lit ink into crisp
 * strokes on even paper. measure works on a half-size grey copy and estimates edge softness, ink
 * darkness and, per overlapping block, a paper level, whether the block is marked, and how much it
 * looks like print rather than a picture. levels turns those block readings into a smoothed linear
 * paper-colour grid, an ink-to-paper ratio and a grain level. finished runs the pipeline in order:
 * enlarge, cover, structure tensor, peaks, parts, strokes, then the draw, filled, absorb and mono
 * passes that blend the output. Most passes split their rows among Parallel.rows ranges, and each
 * range writes only its own rows of the shared arrays.
 */
package com.cylaza.desktop.imaging

import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object CrispPrint {

    /** Resolution the saved copies are counted at. */
    const val SAVED_DPI = 300.0

    /** Where the diagnostics get written; nothing is logged while it is null. */
    @Volatile
    var log: ((String) -> Unit)? = null

    /** Size the saved file is made at. */
    fun savedSize(width: Int, height: Int): Pair<Int, Int> {
        // A non-positive side becomes 1 and the other side keeps its value unscaled; for example
        // (0, 500) gives (1, 500).
        if (width <= 0 || height <= 0) return max(1, width) to max(1, height)
        // At most double, and no more than the short side of an A4 page at 300 dpi.
        val byResolution = 2480.3333333333335 / min(width, height)
        var scale = min(2.0, byResolution)
        // The file has an upper size, so an enormous photo is held to it.
        val target = 16_000_000.0
        val pixels = width.toDouble() * height
        // Example: 1000×10000 starts at scale 2, but 10M·4 = 40M is over 16M, so the scale becomes
        // sqrt(1.6) = 1.265. The side limit below then cuts it to 8192/10000 = 0.8192, giving
        // 819×8192.
        if (pixels * scale * scale > target) {
            scale = sqrt(target / pixels)
        }
        // ...and no side longer than 8192 pixels.
        scale = min(scale, 8192.0 / max(width, height))
        return max(1, (width * scale).roundToInt()) to max(1, (height * scale).roundToInt())
    }


    /**
     * The weights 77+150+29 sum to 256, so the shift by 8 maps white 0xFFFFFF to 255 and keeps the
     * result within 0..255.
     */
    private fun luma(c: Int): Int = ((c shr 16 and 0xFF) * 77 + (c shr 8 and 0xFF) * 150 +
            (c and 0xFF) * 29) shr 8


    /**
     * Precomputed linear-light values for each 8-bit sRGB code, indexed directly by a channel byte
     * in absorb.
     */
    private val linearTable = FloatArray(256) { toLinear(it / 255f) }

    /** Smoothstep between two points: 0 below, 1 above. */
    private fun ramp(a: Double, b: Double, v: Double): Double {
        // Returns 0 at or below a, 1 at or above b, and eases in between; for example v halfway
        // between the points gives 0.5, and a quarter of the way gives 0.15625.
        val t = ((v - a) / (b - a)).coerceIn(0.0, 1.0)
        return t * t * (3 - 2 * t)
    }

    /**
     * How soft the edges of the page are, how dark its ink, and per block its paper level,
     * whether it is marked and how much it looks like a picture.
     */
    fun measure(p: Picture): Measured {
        val w0 = p.width; val h0 = p.height
        // Measured on a grey copy at half the size.
        val w = max(1, w0 / 2); val h = max(1, h0 / 2)
        // Each grey pixel averages a 2×2 source square; the min calls repeat the last row or
        // column when a side is odd.
        val grey = ByteArray(w * h)
        Parallel.rows(h) { y0, y1 ->
            for (y in y0 until y1) {
                val rowA = min(h0 - 1, y * 2) * w0; val rowB = min(h0 - 1, y * 2 + 1) * w0
                for (x in 0 until w) {
                    val xa = min(w0 - 1, x * 2); val xb = min(w0 - 1, x * 2 + 1)
                    var sum = 0
                    for (i in intArrayOf(rowA + xa, rowA + xb, rowB + xa, rowB + xb)) {
                        val c = p.px[i]
                        sum += (c shr 16 and 0xFF) * 77 + (c shr 8 and 0xFF) * 150 + (c and 0xFF) * 29
                    }
                    // Four luma sums, each scaled by 256, are added, so shifting by 10 divides by
                    // 1024 and yields their mean. Four white pixels give 4·255·256 >> 10 = 255.
                    grey[y * w + x] = (sum shr 10).toByte()
                }
            }
        }


        // Block side is at least 12 grey pixels, or 1/64 of the long side. The stride is a third
        // of that, so blocks overlap. Example: a 1000×1400 grey copy gives block 21, stride 7, and
        // a 143×200 map.
        val block = max(12, max(w, h) / 64)
        val stride = max(6, block / 3)
        val mw = max(2, (w - 1) / stride + 1)
        val mh = max(2, (h - 1) / stride + 1)
        val maskV = ByteArray(mw * mh)
        val paperV = ByteArray(mw * mh)
        val busyV = ByteArray(mw * mh)
        Parallel.rows(mh) { my0, my1 ->
        val hist = IntArray(256)
        for (my in my0 until my1)
            for (mx in 0 until mw) {
                // Bounds stay one pixel inside the grey copy, so the x±1 and y±1 neighbours read
                // by the gradient below are always in range.
                val x0 = max(1, mx * stride - block / 2); val x1 = min(w - 1, mx * stride + block / 2)
                val y0 = max(1, my * stride - block / 2); val y1 = min(h - 1, my * stride + block / 2)
                // A skipped block leaves its paper, busy and mask entries at zero, and later code
                // reads those zeros like any other block.
                if (x1 <= x0 || y1 <= y0) continue
                hist.fill(0); var n = 0
                for (y in y0 until y1) for (x in x0 until x1) { hist[grey[y * w + x].toInt() and 255]++; n++ }
                // the block's darkest and lightest 2% are left out of its range
                var acc = 0; var lo = 0; var hi = 255
                // lo is the first level at which the running count reaches 2% of the block (acc·50
                // ≥ n). hi is found the same way from the top.
                for (i in 0..255) { acc += hist[i]; if (acc * 50 >= n) { lo = i; break } }
                acc = 0; for (i in 255 downTo 0) { acc += hist[i]; if (acc * 50 >= n) { hi = i; break } }
                // The paper level is the median of the pixels at or above the middle of the range,
                // so dark ink does not pull it down. Example: lo 40 and hi 240 give mid 140, and
                // the paper is the median of pixels from 140 upward.
                val spread = hi - lo; val mid = (lo + hi) / 2; var tail = 0
                for (i in mid..255) tail += hist[i]
                acc = 0
                for (i in mid..255) {
                    acc += hist[i]
                    if (acc * 2 >= tail) { paperV[my * mw + mx] = i.toByte(); break }
                }
                // A range under 16 levels counts as unmarked, so busy and mask stay 0.
                if (spread >= 16) {
                    // Marked: flat mid-tones speak for a picture, flat ends for print.
                    busyV[my * mw + mx] = 1
                    var flat = 0; var edge = 0
                    // Mid-tones are the inner 60% of the range, and "calm" is a gradient of at
                    // most spread/16 (never below 2). Example: spread 200 gives bounds lo+40 and
                    // hi−40, with calm 12.
                    val lowest = lo + spread / 5; val highest = hi - spread / 5
                    val calm = max(2, spread / 16)
                    for (y in y0 until y1) for (x in x0 until x1) {
                        val v = grey[y * w + x].toInt() and 255
                        // The gradient is the sum of the absolute horizontal and vertical central
                        // differences at this grey pixel.
                        val g = abs((grey[y * w + x + 1].toInt() and 255) - (grey[y * w + x - 1].toInt() and 255)) +
                                abs((grey[(y + 1) * w + x].toInt() and 255) - (grey[(y - 1) * w + x].toInt() and 255))
                        // Calm mid-tone pixels count as flat, picture-like areas. Calm pixels
                        // outside the band are plateaus of paper or ink, which print is made of.
                        if (g <= calm) { if (v in lowest..highest) flat++ else edge++ }
                    }
                    val fromFlat = flat.toDouble() / n; val fromEdge = edge.toDouble() / n
                    // The mask is near 255 when flat mid-tones are under 3% and flat ends reach
                    // 25% of the block. It is 0 once flat mid-tones reach 12%, or flat ends fall
                    // to 10% or below. finished treats busy blocks with a mask under 96 as
                    // pictures.
                    maskV[my * mw + mx] = ((1 - ramp(0.03, 0.12, fromFlat)) * ramp(0.1, 0.25, fromEdge) * 255)
                        .roundToInt().toByte()
                }
            }
        }
        val samples = ArrayList<Float>()
        // About 240 evenly spaced rows and as many columns of the full-size picture are scanned
        // for sharp edges.
        val lineStep = max(1, h0 / 240)
        // Walks one scan line and finds jumps of at least 24 luma between neighbours. It keeps the
        // steepest same-sign step within the next five, and takes the darkest and lightest values
        // from 6 before to 7 after it. Edges with at least 90 levels of contrast add a sample:
        // contrast over the steepest step, times a fixed factor. A blurrier edge spreads the same
        // contrast over more pixels, so it gives a larger sample. The walk then jumps past the
        // edge.
        fun scanEdges(read: (Int) -> Int, n: Int) {

            var x = 4
            while (x < n - 4) {
                val d = read(x + 1) - read(x)
                if (abs(d) < 24) { x++; continue }
                var best = x; var m = abs(d)
                var k = x + 1
                while (k < min(n - 4, x + 6)) {
                    val s = read(k + 1) - read(k)
                    if (abs(s) > m && (s > 0) == (d > 0)) { m = abs(s); best = k }
                    k++
                }
                var darkest = 255; var lightest = 0
                for (j in max(0, best - 6)..min(n - 1, best + 7)) {
                    val v = read(j)
                    darkest = minOf(darkest, v); lightest = maxOf(lightest, v)
                }
                if (lightest - darkest >= 90) {
                    samples.add((lightest - darkest).toFloat() / m / 2.5066f)
                }
                x = best + 6
            }
        }
        // Rows are read along x and columns along y, both through luma on the original picture
        // rather than the grey copy.
        for (y in lineStep until h0 - 1 step lineStep) scanEdges({ luma(p.px[y * w0 + it]) }, w0)
        for (x in lineStep until w0 - 1 step lineStep) scanEdges({ luma(p.px[it * w0 + x]) }, h0)
        samples.sort()
        // Takes the 40th percentile of all edge samples, or 0.7 when none were found. The return
        // clamps the result to 0.4..3.
        val sigma = if (samples.isEmpty()) 0.7f else samples[samples.size * 2 / 5]

        val hist = IntArray(256)
        for (v in grey) hist[v.toInt() and 255]++; var acc = 0; var darkestV = 0
        // The darkest level is the first one reached by 0.2% of grey pixels (acc·500 ≥ size). The
        // Long keeps the product from overflowing on very large pictures.
        for (i in 0..255) { acc += hist[i]; if (acc.toLong() * 500 >= grey.size) { darkestV = i; break } }
        return Measured(sigma.coerceIn(0.4f, 3f), darkestV / 255f, maskV, mw, mh, paperV, busyV, stride, block)
    }

    /**
     * Standard sRGB decoding from a 0..1 code value to linear light.
     */
    private fun toLinear(v: Float): Float =
        if (v <= 0.04045f) v / 12.92f else ((v + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()

    /**
     * Negative input is clamped to 0 before encoding; input above 1 is not clamped here.
     */
    private fun toSRGB(v: Float): Float { val c = max(v, 0f)
        return if (c <= 0.0031308f) c * 12.92f else 1.055f * c.toDouble().pow(1.0 / 2.4).toFloat() - 0.055f }

    /**
     * Lifts an 8-bit level by 0.015 (capped at 1) before linearising. For example, 255 maps to 1.
     */
    private fun linearLevel(value: Float): Float = toLinear(min(1f, value / 255 + 0.015f))

    /**
     * Estimates the paper colour across the page from the measured blocks and derives the ink
     * ratio and the grain that finished needs.
     */
    fun levels(p: Picture, measured: Measured): Levels {
        val w0 = p.width; val h0 = p.height; val mw = measured.maskWidth; val mh = measured.maskHeight; val N = mw * mh
        val paper = measured.paper.map { it.toInt() and 255 }.sorted()
        // White is the 90th percentile of the block paper levels, with skipped blocks (level 0)
        // included. With 100 blocks it is the value at index 90.
        val whiteV = if (paper.isEmpty()) 245 else paper[min(paper.size - 1, paper.size * 9 / 10)]
        // Blocks whose linear paper level is below 70% of white's, such as shadows or dark
        // pictures, take no colour samples.
        val blank = 0.7f * toLinear(whiteV / 255f)
        val sum = FloatArray(N * 3)
        val count = IntArray(N)
        val stride = measured.blockStride; val bside = measured.blockSide
        if (stride > 0 && bside > 0) Parallel.rows(mh) { my0, my1 -> for (my in my0 until my1) for (mx in 0 until mw) {
            val k = my * mw + mx; val paperLuma = measured.paper[k].toInt() and 255
            if (toLinear(paperLuma / 255f) < blank) continue
            // Block centres and sides are in half-size units, so they are doubled back to source
            // pixels and then sampled on every second pixel.
            val cx0 = max(0, 2 * (mx * stride - bside / 2)); val cx1 = min(w0, 2 * (mx * stride + bside / 2))
            val cy0 = max(0, 2 * (my * stride - bside / 2)); val cy1 = min(h0, 2 * (my * stride + bside / 2))
            var r = 0; var g = 0; var b = 0; var n = 0
            for (y in cy0 until cy1 step 2) for (x in cx0 until cx1 step 2) {
                val c = p.px[y * w0 + x]; val cr = c shr 16 and 0xFF; val cg = c shr 8 and 0xFF; val cb = c and 0xFF
                // Pixels more than 6 luma darker than the block's paper level are treated as ink
                // and left out of the paper average.
                if ((cr * 77 + cg * 150 + cb * 29) shr 8 < paperLuma - 6) continue
                r += cr; g += cg; b += cb; n++
            }
            // Blocks with fewer than 8 paper pixels keep count 0 and take the page's typical paper
            // colour below.
            if (n >= 8) { sum[k * 3] = r.toFloat() / n; sum[k * 3 + 1] = g.toFloat() / n; sum[k * 3 + 2] = b.toFloat() / n; count[k] = n }
        } }


        val bright = floatArrayOf(whiteV.toFloat(), whiteV.toFloat(), whiteV.toFloat())
        for (ch in 0..2) {
            val v = ArrayList<Float>()
            // For each channel, takes the median over sampled blocks whose paper is within 12 of
            // white. When none qualify, the channel stays at the grey value of white.
            for (k in 0 until N) if (count[k] > 0 && (measured.paper[k].toInt() and 255) >= whiteV - 12) v.add(sum[k * 3 + ch])
            if (v.isNotEmpty()) { v.sort(); bright[ch] = v[v.size / 2] }
        }
        val linear = FloatArray(N * 3)
        for (k in 0 until N) for (ch in 0..2) {
            val c = if (count[k] > 0) sum[k * 3 + ch] else bright[ch]
            linear[k * 3 + ch] = linearLevel(c)
        }


        val grid = FloatArray(N * 4)
        for (y in 0 until mh) for (x in 0 until mw) {
            val acc = FloatArray(3); var wsum = 0f
            // A 3×3 smoothing with 1-2-1 weights on each axis (total 16), repeating the edge
            // blocks. The fourth slot of each block holds the linear luminance.
            for (dy in -1..1) for (dx in -1..1) {
                val sx = (x + dx).coerceIn(0, mw - 1); val sy = (y + dy).coerceIn(0, mh - 1)
                val wgt = (if (dx == 0) 2f else 1f) * (if (dy == 0) 2f else 1f)
                for (ch in 0..2) acc[ch] += wgt * linear[(sy * mw + sx) * 3 + ch]; wsum += wgt
            }
            val o = (y * mw + x) * 4
            grid[o] = acc[0] / wsum; grid[o + 1] = acc[1] / wsum; grid[o + 2] = acc[2] / wsum
            grid[o + 3] = .2126f * grid[o] + .7152f * grid[o + 1] + .0722f * grid[o + 2]
        }
        val measuredPaper = FloatArray(3) { linearLevel(bright[it]) }
        val measuredLuma = .2126f * measuredPaper[0] + .7152f * measuredPaper[1] + .0722f * measuredPaper[2]

        // Ink darkness relative to paper, with the paper luminance floored at 0.05. Example: ink
        // 0.1 (linear about 0.01) on paper 0.8 gives about 0.0125. finished gives up when this
        // ratio exceeds 0.88.
        val deep = toLinear(measured.ink) / max(measuredLuma, 0.05f)

        val differences = ArrayList<Int>()
        // Grain is read only on near-white pixels, on roughly 300 rows and every third column, as
        // the absolute second difference along x.
        for (y in 2 until h0 - 2 step max(1, h0 / 300)) for (x in 2 until w0 - 2 step 3) {
            val g = luma(p.px[y * w0 + x])
            if (g >= whiteV - 8) differences.add(abs(2 * g - luma(p.px[y * w0 + x - 1]) - luma(p.px[y * w0 + x + 1])))
        }
        var noise = 0.01f
        if (differences.isNotEmpty()) {
            differences.sort(); val mad = differences[differences.size / 2].toFloat()
            // The median difference is scaled to a noise level in 0..1 units, doubled, and divided
            // by the paper-to-ink range (at least 0.1). Example: a median of 3 on paper 0.8 with
            // ink ratio 0.0125 gives about 0.018. With no samples it stays 0.01.
            noise = (mad * 1.4826f / kotlin.math.sqrt(6.0).toFloat() / 255) * 2f / max(measuredLuma * (1 - deep), 0.1f)
        }
        return Levels(grid, measuredPaper, measuredLuma, deep, noise)
    }


    /**
     * Bilinear sample of a one-channel w×h array at a fractional position. The position is clamped
     * to the array, so reads beyond the edge repeat the border.
     */
    private fun read(a: FloatArray, w: Int, h: Int, x: Float, y: Float): Float {
        val fx = x.coerceIn(0f, w - 1f); val fy = y.coerceIn(0f, h - 1f)
        val x0 = fx.toInt(); val y0 = fy.toInt()
        val x1 = if (x0 + 1 < w) x0 + 1 else x0; val y1 = if (y0 + 1 < h) y0 + 1 else y0
        val tx = fx - x0; val ty = fy - y0
        val top = a[y0 * w + x0] * (1 - tx) + a[y0 * w + x1] * tx
        val bottom = a[y1 * w + x0] * (1 - tx) + a[y1 * w + x1] * tx
        return top * (1 - ty) + bottom * ty
    }

    private fun readScaled(a: FloatArray, w: Int, h: Int, px: Int, py: Int, tw: Int, th: Int, channels: Int = 1, channel: Int = 0): Float {
        // Maps the centre of target pixel px onto the grid's own pixel centres. Example: grid
        // width 143 and target 2860 put px 100 at 100.5/2860·143 − 0.5 = 4.525.
        val x = ((px + 0.5f) / tw * w - 0.5f).coerceIn(0f, w - 1f)
        val y = ((py + 0.5f) / th * h - 0.5f).coerceIn(0f, h - 1f)
        val x0 = x.toInt(); val y0 = y.toInt(); val x1 = min(x0 + 1, w - 1); val y1 = min(y0 + 1, h - 1); val tx = x - x0; val ty = y - y0
        val top = a[(y0 * w + x0) * channels + channel] * (1 - tx) + a[(y0 * w + x1) * channels + channel] * tx
        val bottom = a[(y1 * w + x0) * channels + channel] * (1 - tx) + a[(y1 * w + x1) * channels + channel] * tx
        return top * (1 - ty) + bottom * ty
    }

    /** Separable Gaussian; each channel on its own. */
    private fun blur(a: FloatArray, w: Int, h: Int, sigma: Float, channels: Int = 1) {
        if (sigma <= 0f) return
        // The radius is ceil(2.5σ), and at least 1; σ 0.5 gives radius 2. The kernel is normalised
        // to sum 1, so flat areas keep their value.
        val r = max(1, ceil(2.5 * sigma).toInt())
        val kernel = FloatArray(2 * r + 1) { exp(-0.5 * (it - r) * (it - r) / (sigma * sigma)).toFloat() }
        val norm = kernel.sum(); for (i in kernel.indices) kernel[i] /= norm
        val tmp = FloatArray(a.size)
        // The horizontal pass writes into tmp, and the vertical pass reads tmp and writes back
        // into a, so the blur happens in place. Samples past the edges repeat the border.
        Parallel.rows(h) { y0, y1 ->
            for (y in y0 until y1) for (x in 0 until w) for (c in 0 until channels) {
                var s = 0f
                for (k in -r..r) s += kernel[k + r] * a[(y * w + (x + k).coerceIn(0, w - 1)) * channels + c]
                tmp[(y * w + x) * channels + c] = s
            }
        }
        Parallel.rows(h) { y0, y1 ->
            for (y in y0 until y1) for (x in 0 until w) for (c in 0 until channels) {
                var s = 0f
                for (k in -r..r) s += kernel[k + r] * tmp[((y + k).coerceIn(0, h - 1) * w + x) * channels + c]
                a[(y * w + x) * channels + c] = s
            }
        }
    }

    /**
     * Square window of side 2r+1 passed to Raster.morph; r 3 means a 7×7 window.
     */
    private fun morph(a: ByteArray, w: Int, h: Int, r: Int, largest: Boolean): ByteArray =
        Raster.morph(a, w, h, 2 * r + 1, 2 * r + 1, largest)

    private fun smoothstep(a: Float, b: Float, v: Float): Float {
        val t = ((v - a) / (b - a)).coerceIn(0f, 1f); return t * t * (3 - 2 * t)
    }

    /**
     * Linear blend: t 0 gives a, t 1 gives b.
     */
    private fun mix(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    // -- the page --

    /** Settings for how a page is redrawn. */
    class Tuning(
        /** Least peak cover a stroke pixel needs. */
        val least: Float = 0.12f,
        /** Peak cover at which a thin stroke is drawn at full strength. */
        val full: Float = 0.30f,
        /** Edge level on the normalised cover for wide strokes. */
        val level: Float = 0.50f,
        /** ...and for thin ones. */
        val thinLevel: Float = 0.70f,
        /** How far the peak is looked for up the slope, in multiples of the softness. */
        val walk: Float = 6.0f,
        /** How far the cover may drop on that walk before it stops. */
        val tolerance: Float = 0.015f,
        /** Blur on the cover before anything is done to it, in pixels. */
        val smooth: Float = 0.5f,
        /** Softness of the smoothing along each stroke, in pixels; 0 turns it off. */
        val contour: Float = 1.6f,
        /** Area in pixels at 300 dpi below which a mark counts as a speck. */
        val speck: Int = 30,
        /** Darkness of the black ink, as an sRGB level. */
        val ink: Float = 0.1f,
        /** Darkness given to thin coloured strokes. */
        val colourDepth: Float = 0.97f,
        /** ...and to thick ones. */
        val thickDepth: Float = 0.92f,
        /** Cover above which an area counts as filled. */
        val fillCover: Float = 0.10f,
        /** Least width of a filled area, in millimetres. */
        val fillWidth: Float = 2.5f,
        /** Reach of the colour average, in millimetres. */
        val colourReach: Float = 0.35f,
        /** Reach of the colour average in source pixels, when not enlarged. */
        val colourPixels: Float = 3.5f,
        /** ...and when enlarged. */
        val colourPixelsEnlarged: Float = 12f,
        /** Power on the cover that weights the colour of a pixel. */
        val colourWeight: Float = 3.0f,
        /** Softness of the page, in place of the measured one. */
        val sigma: Float? = null,
    )

    /** How soft the page is, how dark its ink, and the per-block maps with their layout. */
    class Measured(
        val sigma: Float, val ink: Float,
        val mask: ByteArray, val maskWidth: Int, val maskHeight: Int,
        val paper: ByteArray, val busy: ByteArray, val blockStride: Int, val blockSide: Int,
    )

    /** Per pixel the peak cover, the stroke width, the direction across it and how clear that direction is. */
    private class Peaks(
        val top: FloatArray, val wide: FloatArray,
        val across: FloatArray, var clearness: FloatArray?,
    )

    /**
     * The paper's colour per block in linear light, its typical colour and luminance, the ink
     * relative to the paper, and the grain.
     */
    class Levels(
        val grid: FloatArray, val colour: FloatArray,
        val paper: Float, val ink: Float, val noise: Float,
    )

    /** Catmull-Rom weights for the four taps around the fraction f. */
    private fun cubic(f: Float, out: FloatArray) {
        /**
         * The four weights always sum to 1. For f 0 they are (0, 1, 0, 0), so sample points are
         * reproduced exactly. For f 0.5 they are (−0.0625, 0.5625, 0.5625, −0.0625).
         */
        val f2 = f * f; val f3 = f2 * f
        out[0] = -0.5f * f3 + f2 - 0.5f * f
        out[1] = 1.5f * f3 - 2.5f * f2 + 1f
        out[2] = -1.5f * f3 + 2f * f2 + 0.5f * f
        out[3] = 0.5f * f3 - 0.5f * f2
    }

    /**
     * Resamples the page to w×h with Catmull-Rom weights, then divides each channel in linear
     * light by the local paper colour. Paper therefore becomes white and shading is removed.
     * Writes that sRGB result into `into`, and a cover value into coverOut: the darkness relative
     * to the measured ink depth, where 0 is paper and about 1 is full ink.
     */
    private fun enlarge(p: Picture, levels: Levels, mw: Int, mh: Int, w: Int, h: Int,
                        into: IntArray, coverOut: FloatArray) {
        val w0 = p.width; val h0 = p.height
        // gain here is source pixels per target pixel, the inverse of the gain in finished.
        val gain = w0.toFloat() / w; val gainY = h0.toFloat() / h
        val ceiling = max(1 - levels.ink, 0.001f)
        Parallel.rows(h) { y0, y1 -> val wx = FloatArray(4); val wy = FloatArray(4)
        for (y in y0 until y1) for (x in 0 until w) {
            // Target pixel centres map to source centres. Example: enlarging 1000 to 2000 puts x 0
            // at −0.25, so ix is −1 and the fraction is 0.75.
            val fx = (x + 0.5f) * gain - 0.5f; val fy = (y + 0.5f) * gainY - 0.5f
            val ix = floor(fx.toDouble()).toInt(); val iy = floor(fy.toDouble()).toInt()
            cubic(fx - ix, wx); cubic(fy - iy, wy)
            var r = 0f; var g = 0f; var b = 0f
            for (j in 0..3) { val sy = (iy - 1 + j).coerceIn(0, h0 - 1)
                for (i in 0..3) {
                    val c = p.px[sy * w0 + (ix - 1 + i).coerceIn(0, w0 - 1)]
                    val wt = wy[j] * wx[i]
                    r += wt * (c shr 16 and 0xFF); g += wt * (c shr 8 and 0xFF); b += wt * (c and 0xFF)
                }
            }

            // The paper grid is floored at 0.05, so dark or unsampled regions cannot be divided
            // into huge values.
            val gr = max(readScaled(levels.grid, mw, mh, x, y, w, h, 4, 0), 0.05f)
            val gg = max(readScaled(levels.grid, mw, mh, x, y, w, h, 4, 1), 0.05f)
            val gb = max(readScaled(levels.grid, mw, mh, x, y, w, h, 4, 2), 0.05f)
            // Anything lighter than the local paper clips to 1, which is pure white.
            val rn = (toLinear((r / 255f).coerceIn(0f, 1f)) / gr).coerceIn(0f, 1f)
            val gn = (toLinear((g / 255f).coerceIn(0f, 1f)) / gg).coerceIn(0f, 1f)
            val bn = (toLinear((b / 255f).coerceIn(0f, 1f)) / gb).coerceIn(0f, 1f)
            into[y * w + x] = (Raster.clamp(toSRGB(rn) * 255) shl 16) or
                        (Raster.clamp(toSRGB(gn) * 255) shl 8) or Raster.clamp(toSRGB(bn) * 255)

            val lum = .2126f * rn + .7152f * gn + .0722f * bn
            // Example: luminance 0.2 with ink ratio 0.0125 gives ceiling 0.9875 and cover 0.81.
            // Cover may exceed 1, up to 1.2, for ink darker than the measured ink.
            coverOut[y * w + x] = ((1 - lum) / ceiling).coerceIn(0f, 1.2f)
        } }
    }

    private fun covered(cover: FloatArray, w: Int, h: Int, wide: Int): ByteArray {
        // Marks pixels with any cover over 0.03 and then widens that mask by the given radius
        // through morph. Later passes work only where this mask is set.
        val raw = ByteArray(w * h) { if (cover[it] > 0.03f) 1 else 0 }
        return morph(raw, w, h, wide, true)
    }

    /**
     * Builds a smoothed structure tensor of the cover. It holds per pixel gx², gy² and gx·gy from
     * a Sobel gradient scaled by 1/8, and blurs all three together. Pixels outside `anything`
     * contribute zeros to the blur.
     */
    private fun tensorOf(cover: FloatArray, anything: ByteArray, w: Int, h: Int, sigma: Float): FloatArray {
        val t = FloatArray(w * h * 3)
        Parallel.rows(h) { y0, y1 ->
            for (y in y0 until y1) {
                val ym = max(0, y - 1) * w; val y0w = y * w; val yp = min(h - 1, y + 1) * w
                for (x in 0 until w) {
                    if (anything[y0w + x].toInt() == 0) continue
                    val xm = max(0, x - 1); val xp = min(w - 1, x + 1)
                    val gx = 0.125f * (cover[ym + xp] + 2 * cover[y0w + xp] + cover[yp + xp]
                            - cover[ym + xm] - 2 * cover[y0w + xm] - cover[yp + xm])
                    val gy = 0.125f * (cover[yp + xm] + 2 * cover[yp + x] + cover[yp + xp]
                            - cover[ym + xm] - 2 * cover[ym + x] - cover[ym + xp])
                    t[(y0w + x) * 3] = gx * gx; t[(y0w + x) * 3 + 1] = gy * gy; t[(y0w + x) * 3 + 2] = gx * gy
                }
            }
        }
        blur(t, w, h, sigma, 3); return t
    }

    private fun peaksOf(cover: FloatArray, anything: ByteArray, tensor: FloatArray,
                        w: Int, h: Int, tuning: Tuning, walk: Float, reach: Float): Peaks {
        val N = w * h
        val top = FloatArray(N); val wide = FloatArray(N); val across = FloatArray(N)
        val clearness = FloatArray(N)
        val steps = (walk * 2).toInt(); val span = (reach * 2).toInt()
        val tol = tuning.tolerance
        Parallel.rows(h) { y0, y1 ->
        for (y in y0 until y1) for (x in 0 until w) {
            val p = y * w + x; val here = cover[p]
            // Pixels outside the mask keep their own cover as the peak, with width 0 and clearness
            // 0.
            if (anything[p].toInt() == 0) { top[p] = here; continue }
            val jr = tensor[p * 3]; val jg = tensor[p * 3 + 1]; val jb = tensor[p * 3 + 2]
            // The dominant gradient direction, which points across the stroke. For a vertical
            // stroke only gx is non-zero, so theta is 0 and u is (1, 0).
            val theta = 0.5f * atan2((2 * jb).toDouble(), (jr - jg).toDouble()).toFloat()
            val ux = cos(theta.toDouble()).toFloat(); val uy = sin(theta.toDouble()).toFloat()
            // Coherence from 0 (no preferred direction) to 1 (a single direction). With only gx
            // present it is sqrt(jr²)/jr = 1.
            clearness[p] = kotlin.math.sqrt(((jr - jg) * (jr - jg) + 4 * jb * jb).toDouble()).toFloat() / (jr + jg + 1e-6f)
            val gx = (read(cover, w, h, x + 1f, y.toFloat()) - read(cover, w, h, x - 1f, y.toFloat()))
            val gy = (read(cover, w, h, x.toFloat(), y + 1f) - read(cover, w, h, x.toFloat(), y - 1f))
            // The walk goes uphill along u, toward the stroke's centre. A zero slope walks in the
            // positive direction.
            val sign = if (gx * ux + gy * uy >= 0) 1f else -1f
            var peak = here; var prev = here
            // Steps are half a pixel long, up to twice the walk length. The walk stops as soon as
            // the cover falls more than the tolerance below the previous sample, so it cannot
            // cross into a neighbouring stroke.
            for (s in 1..steps) {
                val v = read(cover, w, h, x + sign * 0.5f * s * ux, y + sign * 0.5f * s * uy)
                if (v < prev - tol) break
                if (v > peak) peak = v; prev = v
            }
            var wd = 0f
            // Width is measured across the stroke in both directions. Each half-pixel sample at or
            // above half the peak adds 0.5, so a stroke 3 px wide at half its height scores about
            // 3.
            for (s in -span..span) if (read(cover, w, h, x + 0.5f * s * ux, y + 0.5f * s * uy) >= 0.5f * peak) wd += 0.5f
            top[p] = peak; wide[p] = wd; across[p] = theta
        } }
        return Peaks(top, wide, across, clearness)
    }

    private fun partsOf(cover: FloatArray, peaks: Peaks, w: Int, h: Int, tuning: Tuning,
                        floor: Float, line: Float, tLevel: FloatArray): FloatArray {
        val N = w * h
        // This reads clearness with !!, so partsOf must run before finished sets it to null.
        val top = peaks.top; val wide = peaks.wide; val across = peaks.across; val clearness = peaks.clearness!!
        val part = FloatArray(N)

        Parallel.rows(h) { y0, y1 -> for (p in y0 * w until y1 * w) {
            // Cover is normalised by the local peak, with the noise floor as a minimum, so faint
            // and dark strokes share one edge scale.
            part[p] = cover[p] / max(top[p], floor)
            val k = ((1.6f * line - wide[p]) / (0.8f * line)).coerceIn(0f, 1f)
            tLevel[p] = tuning.level + (tuning.thinLevel - tuning.level) * k
        } }

        // Along-stroke smoothing uses 0.75-pixel steps out to 2.5 times the contour softness.
        // Contour 1.6 gives 6 steps each side.
        val slideU = 0.75f; val short = ceil(2.5 * tuning.contour / slideU).toInt()
        val parts = FloatArray(N)
        Parallel.rows(h) { y0, y1 ->
        for (y in y0 until y1) for (x in 0 until w) {
            val p = y * w + x
            // Where the direction is unclear (coherence 0.25 or less), or smoothing is off, the
            // normalised cover passes through unchanged.
            if (clearness[p] <= 0.25f || tuning.contour <= 0f) { parts[p] = part[p]; continue }
            // n is perpendicular to the across direction, so samples run along the stroke and
            // smooth its outline without blurring its edge.
            val nx = -sin(across[p].toDouble()).toFloat(); val ny = cos(across[p].toDouble()).toFloat()
            var sum = part[p]; var wsum = 1f
            for (s in 1..short) {
                val d = s * slideU
                val wt = exp(-0.5f * (d / tuning.contour) * (d / tuning.contour)).toFloat()
                sum += wt * (read(part, w, h, x + nx * d, y + ny * d) + read(part, w, h, x - nx * d, y - ny * d))
                wsum += 2 * wt
            }
            parts[p] = sum / wsum
        } }
        return parts
    }

    /**
     * Marks the pixels over their edge level with enough peak cover, then joins them into
     * components and weighs each by its size and peak.
     */
    private fun strokesOf(parts: FloatArray, tLevel: FloatArray, top: FloatArray, floor: Float,
                          w: Int, h: Int, small: Double, into: ByteArray): IntArray {
        // Unmarked pixels are 0. Stroke pixels store 1 + top·200 capped at 255, so joined can
        // recover the peak; top 0.5 is stored as 101.
        val marks = ByteArray(w * h) { p ->
            if (parts[p] < tLevel[p] || top[p] < floor) 0
            else (1f + min(254f, top[p] * 200f)).toInt().toByte()
        }
        return joined(marks, w, h, small, into)
    }

    /** At half size, where the cover is solid, opened so that only areas of the fill width stay. */
    private fun filled(cover: FloatArray, w: Int, h: Int, fw: Int, fh: Int, tuning: Tuning,
                       mmPerPixel: Float): FloatArray {
        // A half-size pixel is solid (byte −1, read as 255) only when all four source pixels reach
        // fillCover.
        var mono = ByteArray(fw * fh)
        for (y in 0 until fh) for (x in 0 until fw) {
            var worst = 2f
            for (j in 0..1) for (i in 0..1) worst = min(worst, cover[min(h - 1, y * 2 + j) * w + min(w - 1, x * 2 + i)])
            mono[y * fw + x] = if (worst < tuning.fillCover) 0 else -1
        }
        // opening, with a radius taken from the page's size in millimetres
        val r = max(2, (tuning.fillWidth * mmPerPixel / 4).roundToInt())
        mono = morph(mono, fw, fh, r, false)
        mono = morph(mono, fw, fh, r, true)
        // Converts the 0/255 bytes to 0..1 shares.
        return FloatArray(fw * fh) { (mono[it].toInt() and 255) / 255f }
    }

    /**
     * Decides per pixel how much of the crisp stroke replaces the plain cover. Outside the zone
     * only the plain cover is used. Inside it, an edge ramp about one pixel wide is scaled by a
     * stroke strength taken from the peak cover smoothed along the stroke, and blended in by the
     * zone value times a confidence.
     */
    private fun draw(cover: FloatArray, parts: FloatArray, tLevel: FloatArray, peaks: Peaks,
                     near: ByteArray, zone: ByteArray, w: Int, h: Int, tuning: Tuning,
                     floor: Float, sigma: Float, line: Float,
                     drawn: FloatArray, plainShare: FloatArray) {
        val top = peaks.top; val wide = peaks.wide; val across = peaks.across
        // full is kept at least 0.1 above the floor, so the thin-stroke smoothstep always has some
        // width.
        val full = max(tuning.full, floor + 0.1f)
        val crossU = max(1f, sigma)
        Parallel.rows(h) { y0, y1 -> for (y in y0 until y1) {
            val ym = max(0, y - 1); val y0w = y * w; val yp = min(h - 1, y + 1)
            for (x in 0 until w) {
                val p = y0w + x
                // Plain cover rescales 0.12..1 to 0..1, so faint grain below 0.12 disappears.
                val plain = ((cover[p] - 0.12f) / 0.88f).coerceIn(0f, 1f)
                if (zone[p].toInt() == 0) { drawn[p] = plain; plainShare[p] = 1f; continue }
                val xm = max(0, x - 1); val xp = min(w - 1, x + 1)
                val gx = 0.125f * (parts[ym * w + xp] + 2 * parts[y0w + xp] + parts[yp * w + xp]
                        - parts[ym * w + xm] - 2 * parts[y0w + xm] - parts[yp * w + xm])
                val gy = 0.125f * (parts[yp * w + xm] + 2 * parts[yp * w + x] + parts[yp * w + xp]
                        - parts[ym * w + xm] - 2 * parts[ym * w + x] - parts[ym * w + xp])
                // Next to strokes, tone places the edge where the smoothed parts cross the edge
                // level, one gradient step wide. Example: parts 0.8, level 0.7 and gradient 0.2
                // give 0.1/0.2 + 0.5 = 1.
                val tone = if (near[p].toInt() != 0)
                    ((parts[p] - tLevel[p]) / max(kotlin.math.sqrt((gx * gx + gy * gy).toDouble()).toFloat(), 0.02f) + 0.5f).coerceIn(0f, 1f)
                else 0f

                // Direction along the stroke, with a step of at least one pixel or the softness.
                val ux = -sin(across[p].toDouble()).toFloat() * crossU
                val uy = cos(across[p].toDouble()).toFloat() * crossU
                var sum = top[p]; var wsum = 1f
                for (s in 1..3) {
                    // Weights are exp(−0.22·s²): about 0.80, 0.41 and 0.14 for s = 1, 2, 3.
                    val wt = exp(-0.22f * s * s).toFloat()
                    sum += wt * (read(top, w, h, x + ux * s, y + uy * s) + read(top, w, h, x - ux * s, y - uy * s))
                    wsum += 2 * wt
                }
                val along = min(sum / wsum, 1f)
                val k = ((1.6f * line - wide[p]) / (0.8f * line)).coerceIn(0f, 1f)
                val lifted = (along - 0.05f) / 0.6f
                // Wide strokes use a gently raised power curve of the peak. Thin ones use a
                // smoothstep from the floor to full. Thinness k chooses between them.
                val curved = mix(
                    lifted.coerceIn(0f, 1f).toDouble().pow(0.9).toFloat(),
                    smoothstep(floor, full, along), k)

                val strength = max(along, curved)
                // Confidence for thin strokes rises just above the floor; wide ones need peaks
                // from 0.25 to 0.45.
                val sure = mix(smoothstep(0.25f, 0.45f, along), smoothstep(floor, floor + 0.08f, along), k)
                val share = (zone[p].toInt() and 255) / 255f * sure
                drawn[p] = mix(plain, tone * strength, share)
                plainShare[p] = 1 - share
            }
        } }
    }

    /**
     * At half size, the darkness each channel takes off the paper, weighted by the cover,
     * and the deepest darkness found nearby.
     */
    private fun absorb(into: IntArray, cover: FloatArray, w: Int, h: Int, fw: Int, fh: Int, tuning: Tuning,
                         outRGBA: FloatArray): FloatArray {
        val deepRaw = ByteArray(fw * fh)
        Parallel.rows(fh) { y0, y1 -> for (y in y0 until y1) for (x in 0 until fw) {
            var r = 0f; var g = 0f; var b = 0f; var wsum = 0f; var deep = 0f
            for (j in 0..1) for (i in 0..1) {
                val p = min(h - 1, y * 2 + j) * w + min(w - 1, x * 2 + i)
                // Darkness per channel is 1 minus its linear value. Each pixel is weighted by
                // cover raised to colourWeight (cover 0.5 gives 0.125 at power 3), so dense ink
                // decides the colour more than faint fringes.
                val c = into[p]; val lr = 1 - linearTable[c shr 16 and 0xFF]
                val lg = 1 - linearTable[c shr 8 and 0xFF]; val lb = 1 - linearTable[c and 0xFF]
                val wt = cover[p].coerceIn(0f, 1f).toDouble().pow(tuning.colourWeight.toDouble()).toFloat()
                r += lr * wt; g += lg * wt; b += lb * wt; wsum += wt
                deep = max(deep, max(lr, max(lg, lb)))
            }
            val o = (y * fw + x) * 4
            // The channel sums and the weight are averaged over the 2×2 square. The fourth channel
            // keeps that mean weight, so a blurred ratio gives the ink's colour.
            outRGBA[o] = r * 0.25f; outRGBA[o + 1] = g * 0.25f
            outRGBA[o + 2] = b * 0.25f; outRGBA[o + 3] = wsum * 0.25f
            deepRaw[y * fw + x] = Raster.clamp(deep * 255).toByte()
        } }
        // the deepest darkness, spread to its neighbours
        val deep = morph(deepRaw, fw, fh, 3, true)
        return FloatArray(fw * fh) { (deep[it].toInt() and 255) / 255f }
    }

    private fun mono(into: IntArray, toned: IntArray?, toneMap: FloatArray, w: Int, h: Int, tuning: Tuning,
                       drawn: FloatArray, plainShare: FloatArray,
                       thick: ByteArray, filled: FloatArray,
                       rgba: FloatArray, deep: FloatArray, mw: Int, mh: Int, fw: Int, fh: Int,
                       reach: Float): Picture {
        // black is the darkness in linear light of the configured sRGB ink level, 1 − linear(0.1)
        // by default.
        val black = 1 - toLinear(tuning.ink)
        // a filled area takes the lightest colour among neighbours this far apart
        val step = max(2, (reach + 1).roundToInt())
        val out = Picture(w, h)
        Parallel.rows(h) { y0, y1 -> for (y in y0 until y1) for (x in 0 until w) {
            // depth is the filled-area share at this pixel, read from the half-size map.
            val p = y * w + x; val cover = drawn[p]; val depth = readScaled(filled, fw, fh, x, y, w, h)
            val seen = into[p]
            val pr0 = seen shr 16 and 0xFF; val pg0 = seen shr 8 and 0xFF; val pb0 = seen and 0xFF
            // backing is the drawn cover, reduced inside filled areas by the share taken by the
            // plain cover.
            val backing = cover * (1 - plainShare[p] * depth)
            var pr = 1f; var pg = 1f; var pb = 1f
            if (depth > 0.004f) {
                var br = pr0 / 255f; var bg = pg0 / 255f; var bb = pb0 / 255f
                var lightest = .299f * br + .587f * bg + .114f * bb
                // Of the centre and its eight neighbours `step` pixels away, keeps the colour with
                // the highest luma, then blends white toward it by depth.
                for (j in -1..1) for (i in -1..1) {
                    val np = into[(y + j * step).coerceIn(0, h - 1) * w + (x + i * step).coerceIn(0, w - 1)]
                    val nr = (np shr 16 and 0xFF) / 255f; val ng = (np shr 8 and 0xFF) / 255f; val nb = (np and 0xFF) / 255f
                    val nearLuma = .299f * nr + .587f * ng + .114f * nb
                    if (nearLuma > lightest) { lightest = nearLuma; br = nr; bg = ng; bb = nb }
                }
                pr = mix(1f, br, depth); pg = mix(1f, bg, depth); pb = mix(1f, bb, depth)
            }
            if (backing > 0) {
                // the ink's colour from the blurred absorption, relative to its strongest channel
                val tw = readScaled(rgba, fw, fh, x, y, w, h, 4, 3)
                // Each channel's absorption is divided by the weight, with 1e-4 as a minimum, and
                // then by the strongest channel. That channel becomes 1, and chroma is 0 for grey
                // ink.
                val sr = readScaled(rgba, fw, fh, x, y, w, h, 4, 0) / max(tw, 1e-4f)
                val sg = readScaled(rgba, fw, fh, x, y, w, h, 4, 1) / max(tw, 1e-4f)
                val sb = readScaled(rgba, fw, fh, x, y, w, h, 4, 2) / max(tw, 1e-4f)
                val mx = max(sr, max(sg, sb)) + 1e-6f
                val ar = sr / mx; val ag = sg / mx; val ab = sb / mx
                val chroma = 1 - min(ar, min(ag, ab))
                val any = smoothstep(0.002f, 0.01f, tw)
                // The colour counts only when chroma rises through 0.07..0.16 and the weight
                // through 0.002..0.01.
                val present = smoothstep(0.07f, 0.16f, chroma) * any
                val thickness = (thick[p].toInt() and 255) / 255f
                val soak = min(0.95f, chroma) * present
                // For chroma up to 0.95 this equals present. For chroma above 0.95 it is reduced
                // to 0.95/chroma of it.
                val taken = soak / max(chroma, 0.001f)
                // Target depth is at least the thin or thick colour depth chosen by thickness, or
                // the deepest darkness nearby, and is capped at black. Grey ink uses black
                // outright.
                val deepNeeded = max(readScaled(deep, fw, fh, x, y, w, h), mix(tuning.colourDepth, tuning.thickDepth, thickness)); val reaches = min(black, deepNeeded)
                val deepLinear = mix(black, reaches, present)
                // The strongest channel becomes 1 − depth, and weaker channels are partly spared.
                // Example: depth 0.9 with taken 1 and ratios 1 and 0.2 gives linear 0.1 and 0.82.
                // Inside filled areas this blends toward the enlarged colour by depth.
                val hr = mix(toSRGB((1 - (1 - (1 - ar) * taken) * deepLinear).coerceIn(0f, 1f)),
                    pr0 / 255f, depth)
                val hg = mix(toSRGB((1 - (1 - (1 - ag) * taken) * deepLinear).coerceIn(0f, 1f)),
                    pg0 / 255f, depth)
                val hb = mix(toSRGB((1 - (1 - (1 - ab) * taken) * deepLinear).coerceIn(0f, 1f)),
                    pb0 / 255f, depth)
                // The ink colour covers the background in proportion to backing.
                pr = (1 - backing) * pr + backing * hr
                pg = (1 - backing) * pg + backing * hg
                pb = (1 - backing) * pb + backing * hb
            }
            // the separately toned pictures, blended in where the map marks them
            if (toned != null) {
                // The tone map is block-sized and read bilinearly, so picture blocks fade in over
                // about a block.
                val share = readScaled(toneMap, mw, mh, x, y, w, h)
                if (share > 0) {
                    val c = toned[p]
                    pr = mix(pr, (c shr 16 and 0xFF) / 255f, share)
                    pg = mix(pg, (c shr 8 and 0xFF) / 255f, share)
                    pb = mix(pb, (c and 0xFF) / 255f, share)
                }
            }
            out.px[p] = (Raster.clamp(pr * 255) shl 16) or (Raster.clamp(pg * 255) shl 8) or Raster.clamp(pb * 255)
        } }
        return out
    }

    /**
     * The page redrawn at width × height with crisp strokes, or `null` when it is too small
     * or has too little contrast.
     */
    fun finished(page: Picture, width: Int, height: Int, tuning: Tuning = Tuning(),
                 tonePictures: ((Picture) -> Picture?)? = null): Picture? {
        // The source's short side must be at least 32 pixels.
        if (width <= 0 || height <= 0 || min(page.width, page.height) < 32) return null
        val started = System.nanoTime()
        // Shrunk to the target size first when that is smaller in both directions.
        val lit = if (width < page.width && height < page.height) Raster.resized(page, width, height) else page
        val w0 = lit.width; val h0 = lit.height
        val m = measure(lit)
        val lv = levels(lit, m)
        // A ratio over 0.88 means the ink is nearly as light as the paper.
        if (lv.ink > 0.88f) {
            log?.invoke("too little contrast: paper ${lv.paper}, ink ${lv.ink} of it")
            return null
        }

        val sigma = tuning.sigma ?: m.sigma
        // gain is output pixels per source pixel. Example: softness 1.0 from 600 to 2400 gives
        // gain 4, output softness 4, and a trusted range of 10.
        val gain = width.toFloat() / w0
        val canvasSoftness = sigma * gain
        val trustedRange = max(2f, 2.5f * canvasSoftness)

        // Both thresholds rise with grain. With grain 0.018 the floor is 0.06 (3·0.018 is less),
        // and the least stroke peak stays at 0.12.
        val floor = max(0.06f, 3 * lv.noise)
        val leastPeak = max(tuning.least, 4 * lv.noise)
        log?.invoke("%d×%d → %d×%d, softness %.2f px (%.2f at the new size), paper %.3f, ink %.3f of it, grain %.4f"
            .format(Locale.ROOT, w0, h0, width, height, sigma, canvasSoftness, lv.paper, lv.ink, lv.noise))
        // blocks that are marked but look like pictures rather than print
        val w = width; val h = height; val N = w * h; val mw = m.maskWidth; val mh = m.maskHeight
        val toneMap = FloatArray(mw * mh)
        var toningPixels = 0
        // A picture block is one that is marked but has a mask under 96. toningPixels counts
        // blocks, not pixels.
        for (k in 0 until mw * mh) if (m.busy[k].toInt() != 0 && (m.mask[k].toInt() and 255) < 96) {
            toneMap[k] = 1f; toningPixels++ }
        val into = IntArray(N); val cover = FloatArray(N)
        enlarge(lit, lv, mw, mh, w, h, into, cover)
        blur(cover, w, h, tuning.smooth)


        // The mask radius is ceil(max(3, walk·softness)); walk 6 with softness 4 gives 24.
        val anything = covered(cover, w, h, max(2, ceil(max(3f, tuning.walk * canvasSoftness).toDouble()).toInt()))

        val tensor = tensorOf(cover, anything, w, h, max(1f, 0.8f * canvasSoftness))
        val peaks = peaksOf(cover, anything, tensor, w, h, tuning,
            max(3f, tuning.walk * canvasSoftness), trustedRange)

        // A nominal stroke width proportional to the output softness, used as the scale for
        // thinness in partsOf and draw.
        val line = 2.355f * canvasSoftness
        val tLevel = FloatArray(N); val parts = partsOf(cover, peaks, w, h, tuning, floor, line, tLevel)

        // Only partsOf reads clearness, which is not needed once it returns.
        peaks.clearness = null
        // the speck size is given at 300 dpi on the short side of an A4 page and scaled by area
        val dotsPerInch = min(w, h) / 8.267777777777777
        // Speck area scales with the square of the output resolution. A short side of 2480 is 300
        // dpi and keeps 30 pixels; 1240 is 150 dpi and gives 7.5.
        val small = max(4.0, tuning.speck * (dotsPerInch / 300.0) * (dotsPerInch / 300.0))
        val strokes = ByteArray(N)
        val counts = strokesOf(parts, tLevel, peaks.top, leastPeak, w, h, small, strokes)
        val stroked = System.nanoTime()


        // near is a 3×3 window around the strokes, and zone reaches ceil(trustedRange) pixels from
        // them. Their values feed tone and share in draw.
        val near = morph(strokes, w, h, 1, true)

        val zone = morph(strokes, w, h, ceil(trustedRange).toInt(), true)

        val mmPerPixel = min(width, height) / 210f
        val open = max(2, (0.22f * mmPerPixel).roundToInt())
        // The radius comes from 0.22 mm of the page; a short side of 2480 gives 3. The two morph
        // calls use radii open and open + 1.
        val thick = morph(strokes, w, h, open, false).let { morph(it, w, h, open + 1, true) }


        val fw = max(1, width / 2); val fh = max(1, height / 2)
        val filled = filled(cover, w, h, fw, fh, tuning, mmPerPixel)
        // strokes are drawn near the marks, the plain cover everywhere else
        val drawn = FloatArray(N); val plainShare = FloatArray(N)
        draw(cover, parts, tLevel, peaks, near, zone, w, h, tuning, floor, canvasSoftness, line, drawn, plainShare)
        // the ink's colour, gathered at half size and blurred
        val rgba = FloatArray(fw * fh * 4)
        val deepmap = absorb(into, cover, w, h, fw, fh, tuning, rgba)
        // bigHead goes from 0 at gain 1.3 to 1 at gain 2.2.
        val bigHead = ((gain - 1.3f) / 0.9f).coerceIn(0f, 1f)
        // Colour blur radius in half-size pixels is the larger of the millimetre reach and the
        // source-pixel reach scaled to the output, halved, and at least 1. Example: 11.81 px/mm
        // with gain 2 gives max(4.13, 20.2)/2 = 10.1.
        val colourU = max(
            1f, max(tuning.colourReach * mmPerPixel,
                (tuning.colourPixels + (tuning.colourPixelsEnlarged - tuning.colourPixels) * bigHead)
                    * (width.toFloat() / w0)) / 2)
        blur(rgba, fw, fh, colourU, 4)
        // pictures are toned separately once they cover at least 2% of the blocks
        val toned = if (toningPixels * 50 < mw * mh || tonePictures == null) null
        else tonePictures(Raster.resized(lit, width, height))
            ?.takeIf { it.width == width && it.height == height }
        val out = mono(into, toned?.px, toneMap, w, h, tuning,
            drawn, plainShare, thick, filled, rgba, deepmap, mw, mh, fw, fh, trustedRange)
        // counts holds the component total, those kept in part, and those dropped.
        log?.invoke("%.0f ms (to the strokes %.0f: %d of them, %d in part and %d left as they are)%s"
            .format(Locale.ROOT, (System.nanoTime() - started) / 1e6, (stroked - started) / 1e6,
                counts[0], counts[1], counts[2],
                if (toned != null) ", pictures from the look" else ""))
        return out
    }

    /**
     * Labels the non-zero marks by rows of runs with a union-find, so components that touch across
     * rows (diagonals included) are joined. Each component gets a keep value in 0..255 from its
     * area and stored peak, which is written into every pixel of it. Returns the component count,
     * the number kept partly and the number dropped.
     */
    fun joined(marks: ByteArray, w: Int, h: Int, small: Double, into: ByteArray): IntArray {
        into.fill(0)
        // Run and component arrays start at 65536 entries and double when they fill.
        var sx = IntArray(1 shl 16); var ex = IntArray(sx.size); var sy = IntArray(sx.size)
        var cc = IntArray(sx.size); var parent = IntArray(sx.size); var area = IntArray(sx.size)
        var deep = ByteArray(sx.size)
        var nr = 0; var nc = 0
        // Path halving keeps repeated lookups short.
        fun find(a0: Int): Int { var a = a0; while (parent[a] != a) { parent[a] = parent[parent[a]]; a = parent[a] }; return a }
        var prevStart = 0; var prevEnd = 0
        for (y in 0 until h) {
            var curStart = nr; var x = 0
            var pi = prevStart
            while (x < w) {
                if (marks[y * w + x].toInt() == 0) { x++; continue }
                val x0 = x; var d = 0
                while (x < w && marks[y * w + x].toInt() != 0) { d = max(d, marks[y * w + x].toInt() and 255); x++ }
                if (nc == parent.size) { parent = parent.copyOf(nc * 2); area = area.copyOf(nc * 2); deep = deep.copyOf(nc * 2) }
                if (nr == sx.size) { sx = sx.copyOf(nr * 2); ex = ex.copyOf(nr * 2); sy = sy.copyOf(nr * 2); cc = cc.copyOf(nr * 2) }
                // Every run begins as its own component, with its length as area and its largest
                // mark as peak.
                val id = nc++; parent[id] = id; area[id] = x - x0; deep[id] = d.toByte()
                sx[nr] = x0; ex[nr] = x; sy[nr] = y; cc[nr] = id; nr++
                while (pi < prevEnd && ex[pi] < x0) pi++
                var pp = pi
                // Merges with every run in the previous row that overlaps or touches diagonally,
                // since ex is exclusive. The smaller id becomes the root.
                while (pp < prevEnd && sx[pp] <= x) {
                    val ra = find(cc[pp]); val rb = find(id)
                    if (ra != rb) { if (ra < rb) parent[rb] = ra else parent[ra] = rb }; pp++
                }
            }
            // This row's runs become the previous row for the next line.
            prevStart = curStart; prevEnd = nr
        }
        val rootArea = IntArray(nc); val rootPeak = IntArray(nc)
        // Areas add up at each root, and peaks take the maximum.
        for (c in 0 until nc) { val r = find(c); rootArea[r] += area[c]; rootPeak[r] = max(rootPeak[r], deep[c].toInt() and 255) }
        // each component is kept by its area or by its peak, whichever speaks for it more
        val keep = ByteArray(nc)
        var components = 0; var partial = 0; var dropped = 0
        for (c in 0 until nc) if (parent[c] == c) {
            components++
            val k = max(ramp(small * 2.0 / 3, small * 2, rootArea[c].toDouble()),
                ramp(0.3, 0.5, (rootPeak[c] - 1) / 200.0))
            val value = (255 * k).roundToInt()
            keep[c] = value.toByte()
            // components counts every root; partial counts partial values and dropped counts zero
            // ones.
            if (value == 0) dropped++ else if (value < 255) partial++
        }
        for (r in 0 until nr) {
            val d = keep[find(cc[r])]
            // Each run of a kept component is filled with its keep value; dropped ones stay 0.
            if (d.toInt() != 0) for (x in sx[r] until ex[r]) into[sy[r] * w + x] = d
        }
        return intArrayOf(components, partial, dropped)
    }

}
