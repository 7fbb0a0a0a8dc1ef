/*
 * Image-processing helpers over flat row-major arrays, covering colour conversion, resampling,
 * remapping, blurring, edge detection, morphology, noise filtering and threshold statistics.
 * Pixels are packed ints with red in bits 16–23, green in 8–15 and blue in 0–7, while Plane holds
 * one float per pixel and masks are one unsigned byte per pixel. Most routines hand Parallel.rows
 * a lambda that receives a half-open row band [y0, y1) and writes only those rows of a freshly
 * allocated output, while reading the input anywhere. The results feed one another: a grey plane
 * can be blurred and then passed to sobel or canny, and byte masks go through median, otsu,
 * percentile, boxMean and the morphology filters.
 */
package com.cylaza.desktop.imaging

import java.awt.image.BufferedImage
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Image maths over flat row-major arrays. Most routines split their work into row bands
 * run through [Parallel].
 */
internal object Raster {
    /** Rec.601 luma, bytes. */
    fun greyBytes(p: Picture): ByteArray {
        val out = ByteArray(p.width * p.height)
        Parallel.rows(p.height) { y0, y1 ->
            var i = y0 * p.width
            val end = y1 * p.width
            while (i < end) {
                val c = p.px[i]
                // The weights 77 + 150 + 29 add up to 256, so the infix shr 8 divides by 256 and
                // white stays white: 255 * 256 shr 8 = 255. Because shr binds more loosely than +
                // and *, the whole weighted sum is shifted, not just the blue term.
                out[i] = (((c shr 16) and 255) * 77 + ((c shr 8) and 255) * 150 + (c and 255) * 29 shr 8).toByte()
                i++
            }
        }
        return out
    }

    /** Rec.601 luma as a [Plane]. */
    fun grey(p: Picture): Plane {
        val out = Plane(p.width, p.height)
        Parallel.rows(p.height) { y0, y1 ->
            var i = y0 * p.width
            val end = y1 * p.width
            while (i < end) {
                val c = p.px[i]
                // The float version keeps the fraction and does no rounding, so values run from 0
                // to 255 inclusive.
                out.v[i] = 0.299f * ((c shr 16) and 255) + 0.587f * ((c shr 8) and 255) + 0.114f * (c and 255)
                i++
            }
        }
        return out
    }

    /** HSV saturation and value (0..255 each) planes. */
    fun saturationAndValue(p: Picture): Pair<Plane, Plane> {
        val s = Plane(p.width, p.height)
        val v = Plane(p.width, p.height)
        for (i in p.px.indices) {
            val c = p.px[i]
            val r = (c shr 16) and 255
            val g = (c shr 8) and 255
            val b = c and 255
            val mx = maxOf(r, g, b)
            val mn = minOf(r, g, b)
            v.v[i] = mx.toFloat()
            // For example, r = 200, g = 100, b = 50 gives mx = 200, mn = 50 and s = 255 * 150 /
            // 200 = 191.25. Black has mx = 0, so it gets saturation 0 instead of dividing by zero.
            s.v[i] = if (mx == 0) 0f else 255f * (mx - mn) / mx
        }
        return s to v
    }

    /** CIE L*a*b* (D65), interleaved per pixel; L scaled to 0..255, a and b offset by 128. */
    fun lab(p: Picture): FloatArray {
        val out = FloatArray(p.width * p.height * 3)
        // The table turns each sRGB byte into linear light once, so the per-pixel loop only does
        // lookups instead of calling pow.
        val lut = FloatArray(256) { i ->
            val v = i / 255f
            if (v <= 0.04045f) v / 12.92f else Math.pow((v + 0.055) / 1.055, 2.4).toFloat()
        }
        for (i in p.px.indices) {
            val c = p.px[i]
            val r = lut[(c shr 16) and 255]
            val g = lut[(c shr 8) and 255]
            val b = lut[c and 255]
            // X and Z are divided by the D65 white point, so white gives x = y = z ≈ 1.
            val x = (0.412453f * r + 0.357580f * g + 0.180423f * b) / 0.950456f
            val y = 0.212671f * r + 0.715160f * g + 0.072169f * b
            val z = (0.019334f * r + 0.119193f * g + 0.950227f * b) / 1.088754f
            fun f(t: Float) = if (t > 0.008856f) Math.cbrt(t.toDouble()).toFloat() else 7.787f * t + 16f / 116f
            // White gives f(y) = 1 and L = (116 - 16) * 2.55 = 255, with a and b close to 128.
            // Below the 0.008856 knee the linear branch stands in for the cube root.
            out[i * 3] = (if (y > 0.008856f) 116f * f(y) - 16f else 903.3f * y) * 2.55f
            out[i * 3 + 1] = 500f * (f(x) - f(y)) + 128f
            out[i * 3 + 2] = 200f * (f(y) - f(z)) + 128f
        }
        return out
    }

    // --- Resampling ---

    private class Taps(val first: IntArray, val count: IntArray, val weights: FloatArray, val most: Int)

    /**
     * Builds the per-output-sample source index ranges and weights for one axis; the result is a
     * Taps of first index, tap count, a weight row of `most` slots per output, and the slot
     * stride. When shrinking, each output averages the source cells it covers in proportion to the
     * overlap. For from = 10 and to = 4, scale = 2.5, and output 1 spans 2.5..5.0, so sources 2, 3
     * and 4 get 0.5, 1 and 1, which normalise to 0.2, 0.4 and 0.4.
     */
    private fun taps(from: Int, to: Int): Taps {
        val scale = from.toDouble() / to
        if (scale >= 1.0) {
            // A span of length `scale` touches at most ceil(scale) + 1 cells, so two extra slots
            // always leave room.
            val most = ceil(scale).toInt() + 2
            val first = IntArray(to)
            val count = IntArray(to)
            val weights = FloatArray(to * most)
            for (i in 0 until to) {
                val a = i * scale
                val b = (i + 1) * scale
                val start = floor(a).toInt()
                val end = minOf(from, ceil(b).toInt())
                first[i] = start
                var n = 0
                var sum = 0f
                for (s in start until end) {
                    val w = (minOf(b, s + 1.0) - maxOf(a, s.toDouble())).toFloat()
                    if (w > 0f && n < most) {
                        weights[i * most + n] = w; sum += w; n++
                    }
                }
                count[i] = n
                // Normalising makes the weights sum to one, so flat colour keeps its value even
                // when the last span is cut short at `from`.
                for (k in 0 until n) weights[i * most + k] /= sum
            }
            return Taps(first, count, weights, most)
        }
        // Upscaling: Keys cubic (a = -0.75) over four fixed taps.
        val first = IntArray(to)
        val count = IntArray(to) { 4 }
        val weights = FloatArray(to * 4)
        for (i in 0 until to) {
            // This maps the output pixel centre to a source position. For from = 2 and to = 4, i =
            // 0 gives centre = -0.25, base = -1 and t = 0.75. When t = 0 the weights come out as
            // 0, 1, 0, 0, which copies source pixel `base` exactly.
            val centre = (i + 0.5) * scale - 0.5
            val base = floor(centre).toInt()
            val t = (centre - base).toFloat()
            // With four taps starting one pixel before `base`, the indices can fall below 0 or at
            // or past `from`. The caller clamps them into range.
            first[i] = base - 1
            val a = -0.75f
            weights[i * 4] = ((a * (t + 1) - 5 * a) * (t + 1) + 8 * a) * (t + 1) - 4 * a
            weights[i * 4 + 1] = ((a + 2) * t - (a + 3)) * t * t + 1
            weights[i * 4 + 2] = ((a + 2) * (1 - t) - (a + 3)) * (1 - t) * (1 - t) + 1
            // The last tap takes the remainder so the four weights sum to one.
            weights[i * 4 + 3] = 1f - weights[i * 4] - weights[i * 4 + 1] - weights[i * 4 + 2]
        }
        return Taps(first, count, weights, 4)
    }

    /** Separable bicubic/area resize. */
    fun resized(p: Picture, width: Int, height: Int): Picture {
        // When the size is unchanged the method returns p.copy() rather than p, unlike fitted,
        // which hands back the same instance.
        if (width == p.width && height == p.height) return p.copy()
        val across = taps(p.width, width)
        val down = taps(p.height, height)
        // The horizontal pass writes unrounded RGB floats at the new width but the source height.
        // The vertical pass reads them, so rounding and clamping happen only once, at the end.
        val middle = FloatArray(width * p.height * 3)
        Parallel.rows(p.height) { y0, y1 ->
            for (y in y0 until y1) for (x in 0 until width) {
                var r = 0f; var g = 0f; var b = 0f
                for (k in 0 until across.count[x]) {
                    // Clamping the tap index repeats the edge pixel for cubic taps that fall
                    // outside the source.
                    val sx = (across.first[x] + k).coerceIn(0, p.width - 1)
                    val w = across.weights[x * across.most + k]
                    val c = p.px[y * p.width + sx]
                    r += w * ((c shr 16) and 255); g += w * ((c shr 8) and 255); b += w * (c and 255)
                }
                val o = (y * width + x) * 3
                middle[o] = r; middle[o + 1] = g; middle[o + 2] = b
            }
        }
        val out = Picture(width, height)
        Parallel.rows(height) { y0, y1 ->
            for (y in y0 until y1) for (x in 0 until width) {
                var r = 0f; var g = 0f; var b = 0f
                for (k in 0 until down.count[y]) {
                    val sy = (down.first[y] + k).coerceIn(0, p.height - 1)
                    val w = down.weights[y * down.most + k]
                    val o = (sy * width + x) * 3
                    r += w * middle[o]; g += w * middle[o + 1]; b += w * middle[o + 2]
                }
                // Cubic overshoot can push a channel below 0 or above 255, and clamp limits it.
                // The packed result carries only the three colour bytes, so the top byte is zero.
                out.px[y * width + x] = (clamp(r) shl 16) or (clamp(g) shl 8) or clamp(b)
            }
        }
        return out
    }

    /**
     * This overload wraps the Picture version, converting the BufferedImage to a Picture and back.
     */
    fun resized(image: BufferedImage, width: Int, height: Int): BufferedImage =
        resized(Picture.of(image), width, height).toImage()

    /** Scale so the longest side is [longest]; returns the picture unchanged if already smaller. */
    fun fitted(p: Picture, longest: Int): Picture {
        // For example, a 4000×3000 picture with longest = 1000 gives scale 0.25 and a 1000×750
        // result. Each side is kept at least 1 so very thin pictures don't collapse to zero.
        val scale = longest.toDouble() / max(p.width, p.height)
        // This returns the same instance, not a copy, so callers must not assume they own the
        // result.
        if (scale >= 1.0) return p
        return resized(p, max(1, (p.width * scale).roundToInt()), max(1, (p.height * scale).roundToInt()))
    }

    /** Bilinear resize of a [Plane]. */
    fun resized(plane: Plane, width: Int, height: Int): Plane {
        val out = Plane(width, height)
        val sx = plane.width.toFloat() / width
        val sy = plane.height.toFloat() / height
        Parallel.rows(height) { y0, y1 ->
            for (y in y0 until y1) {
                // These are half-pixel centre coordinates clamped to the plane. Near the edges the
                // weight goes fully to the edge sample, and y1i is capped so the second row never
                // runs past the last one.
                val fy = ((y + 0.5f) * sy - 0.5f).coerceIn(0f, plane.height - 1f)
                val y0i = fy.toInt(); val y1i = minOf(plane.height - 1, y0i + 1); val wy = fy - y0i
                for (x in 0 until width) {
                    val fx = ((x + 0.5f) * sx - 0.5f).coerceIn(0f, plane.width - 1f)
                    val x0i = fx.toInt(); val x1i = minOf(plane.width - 1, x0i + 1); val wx = fx - x0i
                    val top = plane.v[y0i * plane.width + x0i] * (1 - wx) + plane.v[y0i * plane.width + x1i] * wx
                    val bottom = plane.v[y1i * plane.width + x0i] * (1 - wx) + plane.v[y1i * plane.width + x1i] * wx
                    out.v[y * width + x] = top * (1 - wy) + bottom * wy
                }
            }
        }
        return out
    }

    /**
     * Values round half up, so 127.5 becomes 128, and values at or outside the 0..255 limits are
     * pinned to them.
     */
    fun clamp(value: Float): Int = when {
        value <= 0f -> 0
        value >= 255f -> 255
        else -> (value + 0.5f).toInt()
    }

    // --- Remapping ---

    private fun cubic(t: Float, out: FloatArray) {
        // These are the same Keys a = -0.75 weights as the upscaling taps, for offsets -1, 0, 1
        // and 2 around floor(position). The last weight takes the remainder so the four sum to
        // one.
        val a = -0.75f
        out[0] = ((a * (t + 1) - 5 * a) * (t + 1) + 8 * a) * (t + 1) - 4 * a
        out[1] = ((a + 2) * t - (a + 3)) * t * t + 1
        out[2] = ((a + 2) * (1 - t) - (a + 3)) * (1 - t) * (1 - t) + 1
        out[3] = 1f - out[0] - out[1] - out[2]
    }

    /**
     * Pull each target pixel from the source position `where(x, y)` writes (integer
     * positions are pixel centres). When [fill] is given, pixels whose source falls off the
     * canvas take it; otherwise the edge is clamped. Bicubic by default, bilinear when
     * [linear] is set.
     */
    fun remapped(
        p: Picture,
        width: Int,
        height: Int,
        fill: Int? = null,
        linear: Boolean = false,
        where: (x: Int, y: Int, out: FloatArray) -> Unit,
    ): Picture {
        val out = Picture(width, height)
        val w = p.width
        val h = p.height
        val px = p.px
        // The scratch arrays are allocated per band, so each band has its own. The where callback
        // is called once for every target pixel and must write the source x and y into at[0] and
        // at[1].
        Parallel.rows(height) { y0, y1 ->
            val at = FloatArray(2)
            val wx = FloatArray(4)
            val wy = FloatArray(4)
            for (y in y0 until y1) for (x in 0 until width) {
                where(x, y, at)
                val sx = at[0]
                val sy = at[1]
                // A source position counts as on the canvas within half a pixel of the outer
                // centres, from -0.5 to w - 0.5. Only outside that range does fill apply; without
                // fill, far positions are clamped to the nearest edge pixel.
                if (fill != null && (sx < -0.5f || sy < -0.5f || sx > w - 0.5f || sy > h - 0.5f)) {
                    out.px[y * width + x] = fill
                    continue
                }
                // floor is used instead of toInt so that negative positions round down. For
                // example, sx = -0.3 gives x0 = -1 and tx = 0.7, which keeps tx in [0, 1).
                val x0 = kotlin.math.floor(sx.toDouble()).toInt()
                val y0i = kotlin.math.floor(sy.toDouble()).toInt()
                val tx = sx - x0
                val ty = sy - y0i
                var r = 0f
                var g = 0f
                var b = 0f
                if (linear) {
                    for (j in 0..1) {
                        val yy = (y0i + j).coerceIn(0, h - 1)
                        val wyj = if (j == 0) 1 - ty else ty
                        for (i in 0..1) {
                            val c = px[yy * w + (x0 + i).coerceIn(0, w - 1)]
                            val weight = wyj * (if (i == 0) 1 - tx else tx)
                            r += weight * ((c shr 16) and 255)
                            g += weight * ((c shr 8) and 255)
                            b += weight * (c and 255)
                        }
                    }
                } else {
                    // The 4×4 neighbourhood starts one pixel up and to the left of (x0, y0i). Its
                    // weights are the outer product of the horizontal and vertical cubic weights.
                    cubic(tx, wx)
                    cubic(ty, wy)
                    for (j in 0..3) {
                        val yy = (y0i - 1 + j).coerceIn(0, h - 1)
                        for (i in 0..3) {
                            val c = px[yy * w + (x0 - 1 + i).coerceIn(0, w - 1)]
                            val weight = wy[j] * wx[i]
                            r += weight * ((c shr 16) and 255)
                            g += weight * ((c shr 8) and 255)
                            b += weight * (c and 255)
                        }
                    }
                }
                out.px[y * width + x] = (clamp(r) shl 16) or (clamp(g) shl 8) or clamp(b)
            }
        }
        return out
    }

    // --- Blur ---

    /** Normalised 1-D Gaussian kernel. */
    fun gaussian(sigma: Double, radius: Int = max(1, ceil(3 * sigma).toInt())): FloatArray {
        // The default radius is 3σ, but at least 1, so σ = 1 gives 7 taps. Dividing by the sum
        // makes the taps add to one, so flat regions keep their value.
        val k = FloatArray(2 * radius + 1)
        var sum = 0f
        for (i in -radius..radius) {
            k[i + radius] = exp(-(i * i) / (2 * sigma * sigma)).toFloat()
            sum += k[i + radius]
        }
        for (i in k.indices) k[i] /= sum
        return k
    }

    /** Binomial kernels of five and three taps. */
    val five = floatArrayOf(0.0625f, 0.25f, 0.375f, 0.25f, 0.0625f)

    /**
     * Both binomial kernels sum to one, like the Gaussian.
     */
    val three = floatArrayOf(0.25f, 0.5f, 0.25f)

    /** Separable clamp-edged blur over a flat row-major float image with [channels] per pixel. */
    fun blurred(v: FloatArray, width: Int, height: Int, kernel: FloatArray, channels: Int = 1): FloatArray {
        // The kernel is taken to be centred, with r taps on each side, so its length is expected
        // to be odd.
        val r = kernel.size / 2
        val middle = FloatArray(v.size)
        val out = FloatArray(v.size)
        // The horizontal pass writes into middle. The vertical pass reads rows of middle that
        // belong to other bands, so it runs as a second rows call after this one.
        Parallel.rows(height) { y0, y1 ->
            for (y in y0 until y1) for (x in 0 until width) for (c in 0 until channels) {
                var sum = 0f
                for (k in -r..r) sum += kernel[k + r] *
                    v[(y * width + (x + k).coerceIn(0, width - 1)) * channels + c]
                middle[(y * width + x) * channels + c] = sum
            }
        }
        Parallel.rows(height) { y0, y1 ->
            for (y in y0 until y1) for (x in 0 until width) for (c in 0 until channels) {
                var sum = 0f
                for (k in -r..r) sum += kernel[k + r] *
                    middle[(((y + k).coerceIn(0, height - 1)) * width + x) * channels + c]
                out[(y * width + x) * channels + c] = sum
            }
        }
        return out
    }

    fun blurred(plane: Plane, kernel: FloatArray): Plane =
        Plane(plane.width, plane.height, blurred(plane.v, plane.width, plane.height, kernel))

    // --- Edges ---

    /** Sobel gradients over a grey plane (clamp-edged), returned as separate x/y float grids. */
    fun sobel(plane: Plane): Pair<FloatArray, FloatArray> {
        // gx is positive where the right column is brighter than the left, and gy is positive
        // where the row below is brighter than the row above. At the borders the missing
        // neighbours repeat the edge pixel.
        val w = plane.width
        val h = plane.height
        val v = plane.v
        val gx = FloatArray(w * h)
        val gy = FloatArray(w * h)
        Parallel.rows(h) { y0, y1 ->
            for (y in y0 until y1) {
                val ym = max(0, y - 1) * w
                val y0w = y * w
                val yp = minOf(h - 1, y + 1) * w
                for (x in 0 until w) {
                    val xm = max(0, x - 1)
                    val xp = minOf(w - 1, x + 1)
                    gx[y0w + x] = v[ym + xp] + 2 * v[y0w + xp] + v[yp + xp] -
                        (v[ym + xm] + 2 * v[y0w + xm] + v[yp + xm])
                    gy[y0w + x] = v[yp + xm] + 2 * v[yp + x] + v[yp + xp] -
                        (v[ym + xm] + 2 * v[ym + x] + v[ym + xp])
                }
            }
        }
        return gx to gy
    }

    /** Canny edges: Sobel magnitude, non-maximum suppression, hysteresis tracing. */
    fun canny(plane: Plane, low: Float, high: Float): ByteArray {
        val w = plane.width
        val h = plane.height
        val (gx, gy) = sobel(plane)
        // Magnitude is the L1 norm |gx| + |gy|, so the low and high thresholds are measured on
        // that scale, not the Euclidean one.
        val mag = FloatArray(w * h) { kotlin.math.abs(gx[it]) + kotlin.math.abs(gy[it]) }
        val nms = ByteArray(w * h)
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            val m = mag[i]
            if (m <= low) continue
            val ax = kotlin.math.abs(gx[i])
            val ay = kotlin.math.abs(gy[i])
            // The gradient direction is sorted by tan 22.5° ≈ 0.414 and tan 67.5° ≈ 2.414 into
            // horizontal, vertical or diagonal, and the pixel is compared with its two neighbours
            // across the edge.
            val keep = when {
                // One comparison is strict and the other is not. On a flat run of equal magnitudes
                // this keeps only one pixel instead of none or all of them.
                ay <= ax * 0.41421357f -> m > mag[i - 1] && m >= mag[i + 1]
                ay > ax * 2.4142137f -> m > mag[i - w] && m >= mag[i + w]
                else -> {
                    // When gx and gy have opposite signs the gradient points along the
                    // anti-diagonal, so d flips which diagonal pair of neighbours is compared.
                    val d = if ((gx[i] < 0) != (gy[i] < 0)) -1 else 1
                    m > mag[i - w - d] && m > mag[i + w + d]
                }
            }
            // A label of 2 marks strong pixels above high and 1 marks weak ones between low and
            // high. The one-pixel border is never labelled.
            if (keep) nms[i] = if (m > high) 2 else 1
        }
        val out = ByteArray(w * h)
        val stack = IntArray(w * h)
        var top = 0
        // Every strong pixel seeds the trace. Weak pixels survive only if they connect to a strong
        // one through an 8-neighbour chain.
        for (i in nms.indices) if (nms[i] == 2.toByte()) { out[i] = 1; stack[top++] = i }
        while (top > 0) {
            val i = stack[--top]
            val x = i % w
            val y = i / w
            for (dy in -1..1) for (dx in -1..1) {
                val nx = x + dx
                val ny = y + dy
                if (nx in 0 until w && ny in 0 until h) {
                    val n = ny * w + nx
                    // A pixel is marked in out before it is pushed, so each pixel is pushed at
                    // most once and a stack of w * h entries can't overflow.
                    if (nms[n] == 1.toByte() && out[n] == 0.toByte()) { out[n] = 1; stack[top++] = n }
                }
            }
        }
        return out
    }

    // --- Morphology on byte masks (max/min filters) ---

    private fun morphPass(h: Int, w: Int, greatest: Boolean, source: ByteArray, along: Boolean, k: Int): ByteArray {
        // When k ≤ 1 the method returns the input array itself, not a copy.
        if (k <= 1) return source
        val out = ByteArray(source.size)
        // An even window reaches one pixel further back than forward. For example, k = 4 gives
        // before = 2 and after = 1. The window is cut at the image edges, which for a max or min
        // gives the same result as repeating the edge pixel.
        val before = k / 2
        val after = k - 1 - before
        Parallel.rows(h) { y0, y1 ->
            for (y in y0 until y1) for (x in 0 until w) {
                var best = if (greatest) 0 else 255
                if (along) {
                    for (xx in max(0, x - before)..minOf(w - 1, x + after)) {
                        val s = source[y * w + xx].toInt() and 255
                        if (if (greatest) s > best else s < best) best = s
                    }
                } else {
                    for (yy in max(0, y - before)..minOf(h - 1, y + after)) {
                        val s = source[yy * w + x].toInt() and 255
                        if (if (greatest) s > best else s < best) best = s
                    }
                }
                out[y * w + x] = best.toByte()
            }
        }
        return out
    }

    /** Rectangular morphology (separable); [greatest] true takes the maximum (dilation). */
    fun morph(v: ByteArray, w: Int, h: Int, kw: Int, kh: Int, greatest: Boolean): ByteArray =
        morphPass(h, w, greatest, morphPass(h, w, greatest, v, true, kw), false, kh)

    fun dilated(v: ByteArray, w: Int, h: Int, kw: Int, kh: Int = kw): ByteArray = morph(v, w, h, kw, kh, true)

    fun eroded(v: ByteArray, w: Int, h: Int, kw: Int, kh: Int = kw): ByteArray = morph(v, w, h, kw, kh, false)

    /**
     * Closing is a dilation followed by an erosion of the same size, which fills gaps and holes
     * narrower than the kernel.
     */
    fun closed(v: ByteArray, w: Int, h: Int, kw: Int, kh: Int = kw): ByteArray =
        eroded(dilated(v, w, h, kw, kh), w, h, kw, kh)

    /**
     * Opening is an erosion followed by a dilation, which removes specks smaller than the kernel.
     */
    fun opened(v: ByteArray, w: Int, h: Int, kw: Int, kh: Int = kw): ByteArray =
        dilated(eroded(v, w, h, kw, kh), w, h, kw, kh)

    /** Round dilation over a disc of the given [diameter]. */
    fun dilatedRound(v: ByteArray, w: Int, h: Int, diameter: Int): ByteArray {
        // reach[j] is the half-width of the disc's chord on row offset j - r. For diameter 5, r =
        // 2 and reach is 0, 2, 2, 2, 0. Diameter 1 gives reach 0, which copies the input.
        val r = diameter / 2
        val reach = IntArray(diameter) { dy ->
            if (r == 0) 0 else (r * sqrt(1.0 - (dy - r).toDouble() * (dy - r) / (r.toDouble() * r))).roundToInt()
        }
        val out = ByteArray(v.size)
        Parallel.rows(h) { y0, y1 ->
            for (y in y0 until y1) for (x in 0 until w) {
                var best = 0
                for (j in 0 until diameter) {
                    // Rows run from y - r to y + diameter - 1 - r, so with an even diameter the
                    // disc reaches one row further up than down. Rows that fall off the image are
                    // skipped.
                    val yy = y + j - r
                    if (yy !in 0 until h) continue
                    for (xx in max(0, x - reach[j])..minOf(w - 1, x + reach[j])) {
                        val s = v[yy * w + xx].toInt() and 255
                        if (s > best) best = s
                    }
                }
                out[y * w + x] = best.toByte()
            }
        }
        return out
    }

    // --- Noise, statistics, thresholds ---

    /** Median filter with clamp edges (sliding histogram). */
    fun median(v: ByteArray, w: Int, h: Int, k: Int): ByteArray {
        // Each row keeps a histogram of the k×k window, with coordinates clamped at the edges. At
        // each step it removes the column leaving on the left and adds the one entering on the
        // right, instead of rebuilding the histogram.
        val r = k / 2
        val out = ByteArray(v.size)
        Parallel.rows(h) { y0, y1 ->
            val histogram = IntArray(256)
            for (y in y0 until y1) {
                histogram.fill(0)
                var count = 0
                fun column(x: Int, sign: Int) {
                    val xx = x.coerceIn(0, w - 1)
                    for (yy in y - r..y + r) histogram[v[yy.coerceIn(0, h - 1) * w + xx].toInt() and 255] += sign
                    // Every column adds or removes exactly k samples, so count stays k * k while
                    // the window slides.
                    count += sign * k
                }
                for (x in -r..r) column(x, 1)
                for (x in 0 until w) {
                    // The result is the smallest level whose cumulative count reaches half. For k
                    // = 3, count = 9 and half = 5, which picks the 5th smallest of the nine
                    // samples. The scan stops at 255, so the level never goes past it.
                    val half = (count + 1) / 2
                    var seen = 0
                    var level = 0
                    while (level < 255) { seen += histogram[level]; if (seen >= half) break; level++ }
                    out[y * w + x] = level.toByte()
                    // The column at x - r is removed and x + r + 1 is added, which leaves the
                    // window centred on x + 1. Both use the same clamping as the first fill, so
                    // the counts stay in balance.
                    column(x - r, -1)
                    column(x + r + 1, 1)
                }
            }
        }
        return out
    }

    /** Otsu level maximising between-class variance. */
    fun otsu(v: ByteArray): Int {
        // This returns the level t that makes the split into ≤ t and > t best, scanning the
        // histogram once with running sums.
        val histogram = IntArray(256)
        for (b in v) histogram[b.toInt() and 255]++
        val total = v.size.toDouble()
        var sumAll = 0.0
        for (i in histogram.indices) sumAll += i * histogram[i].toDouble()
        var sumBelow = 0.0
        var below = 0.0
        var best = 0.0
        var level = 0
        for (i in histogram.indices) {
            below += histogram[i]
            // Leading empty bins are skipped. The scan stops once nothing is left above, so an
            // empty input or a single-level image returns 0.
            if (below == 0.0) continue
            val above = total - below
            if (above == 0.0) break
            sumBelow += i * histogram[i].toDouble()
            val mean = sumBelow / below - (sumAll - sumBelow) / above
            // This is the between-class variance without its 1/total² factor, which doesn't change
            // the argmax. A strict > keeps the lowest level when there is a tie.
            val between = below * above * (mean * mean)
            if (between > best) { best = between; level = i }
        }
        return level
    }

    /** 256-bin intensity quantile. */
    fun percentile(v: ByteArray, share: Double): Int {
        // The result is the first level whose cumulative count reaches share of all pixels. For
        // 100 pixels and share 0.9, that is the level where the 90th pixel lands. Both share ≤ 0
        // and empty input return 0.
        val histogram = IntArray(256)
        for (b in v) histogram[b.toInt() and 255]++
        var sum = 0L
        for (i in histogram.indices) {
            sum += histogram[i]
            if (sum >= share * v.size) return i
        }
        return 255
    }

    /** Mean per pixel over a square window cut to the image, via a summed-area table. */
    fun boxMean(v: ByteArray, w: Int, h: Int, block: Int): FloatArray {
        // The table has one extra leading row and column of zeros, so entry (y + 1, x + 1) holds
        // the sum of all pixels up to and including (x, y). Using Long keeps large images from
        // overflowing, since 255 × 10 million pixels is already past the Int range.
        val sums = LongArray((w + 1) * (h + 1))
        for (y in 0 until h) {
            var row = 0L
            for (x in 0 until w) {
                row += v[y * w + x].toInt() and 255
                sums[(y + 1) * (w + 1) + x + 1] = sums[y * (w + 1) + x + 1] + row
            }
        }
        val r = block / 2
        val out = FloatArray(w * h)
        Parallel.rows(h) { y0, y1 ->
            for (y in y0 until y1) for (x in 0 until w) {
                val x0 = max(0, x - r); val x1 = minOf(w, x + r + 1)
                val y0b = max(0, y - r); val y1b = minOf(h, y + r + 1)
                val sum = sums[y1b * (w + 1) + x1] - sums[y0b * (w + 1) + x1] -
                    sums[y1b * (w + 1) + x0] + sums[y0b * (w + 1) + x0]
                // The divisor is the number of cells actually inside the image. For block = 3 at x
                // = 0 the window is 2 columns wide, so edge pixels average over fewer samples
                // instead of counting zeros.
                out[y * w + x] = sum.toFloat() / ((x1 - x0) * (y1b - y0b))
            }
        }
        return out
    }

    /** Clamp a float plane to bytes. */
    fun bytes(plane: Plane): ByteArray {
        val out = ByteArray(plane.v.size)
        // clamp rounds each value half up and pins it to 0..255 before it is narrowed to a byte.
        for (i in out.indices) out[i] = clamp(plane.v[i]).toByte()
        return out
    }

    /**
     * The `and 255` makes bytes read as unsigned, so 0xFF becomes 255, not -1.
     */
    fun plane(v: ByteArray, w: Int, h: Int): Plane =
        Plane(w, h, FloatArray(v.size) { (v[it].toInt() and 255).toFloat() })
}
