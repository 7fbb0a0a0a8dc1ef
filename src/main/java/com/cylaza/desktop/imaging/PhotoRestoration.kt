/*
 * Repairs a damaged photo in a fixed chain: a 0/1 damage mask is built from the untouched photo,
 * the masked pixels are healed, the result is bilaterally smoothed and tone-mapped per tile, and
 * it is finally enlarged. Each neural stage runs only when Engines reports its model. A missing
 * model, a thrown error or an output that is too short sends that stage to its classic branch.
 * Pictures pass between stages as packed 0xRRGGBB ints, and each stage returns a new Picture
 * rather than writing into its input.
 */
package com.cylaza.desktop.imaging

import com.cylaza.desktop.ai.Engines
import kotlin.math.roundToInt

/**
 * Restores old, faded, scratched photos in stages, using neural networks through [Engines]
 * when their models are installed and classic image processing otherwise.
 *
 *  1. **Find the damage** - the Scratch network for creases, else a morphological top-hat
 *     that isolates thin bright/dark marks.
 *  2. **Heal** - LaMa inpainting when installed, else a ring-by-ring weighted fill from the
 *     hole's edge inward. Pixels outside the mask are kept exactly.
 *  3. **De-fade and tonally repair** - colour noise smoothed away, then CLAHE on the
 *     luminance to lift the flat fog.
 *  4. **Upscale** - the SuperResPhoto network when installed, else a sharpened 2x resize.
 */
object PhotoRestoration {

    /**
     * upscale switches on the final enlargement stage; colourBoost multiplies each channel's
     * distance from the pixel's luminance by 1.25 inside levels.
     */
    data class Options(val upscale: Boolean = true, val colourBoost: Boolean = false)

    /** True when both the Scratch and LaMa models are installed. */
    val networks: Boolean get() = Engines.has("Scratch") && Engines.has("LaMa")

    /**
     * The mask comes from the original photo, before any smoothing, so faint scratches are not
     * blurred away before they are found. check runs between stages, and upscale also runs it
     * before every tile.
     */
    fun restore(photo: Picture, options: Options = Options(), check: () -> Unit = {}): Picture {
        val mask = damageMask(photo)
        check()
        var out = fill(photo, mask)
        check()
        out = levels(smoothed(out), options.colourBoost)
        check()
        if (options.upscale) out = upscale(out, check)
        return out
    }

    /** Marks damaged pixels with 1, the rest with 0. */
    fun damageMask(photo: Picture): ByteArray {
        val w = photo.width; val h = photo.height
        val grey = Raster.greyBytes(photo)
        // Neural: the Scratch network finds creases at 512x512, mapped back to photo size.
        if (Engines.has("Scratch")) {
            val n = 512
            val small = Raster.greyBytes(Raster.resized(photo, n, n))
            // Maps grey bytes linearly onto -1..1: 0 becomes -1, 127.5 would be 0, and 255 becomes
            // 1.
            val input = FloatArray(n * n) { (small[it].toInt() and 0xFF) / 127.5f - 1f }
            val out = runCatching {
                Engines.run("Scratch", input, longArrayOf(1, 1, n.toLong(), n.toLong()))
            }.getOrNull()
            // Only the first n*n values are used, so a longer output is accepted and a shorter one
            // falls through to the classic path.
            if (out != null && out.size >= n * n) {
                val mapAtPhoto = Raster.resized(
                    Plane(n, n, out.copyOf(n * n)), w, h)
                // The map has been resized to photo size. A value from 0.4 up counts as damage,
                // and the mask is then widened by radius 5 so that the healing also covers each
                // crease's soft border.
                val mask = ByteArray(w * h) { if (mapAtPhoto.v[it] >= 0.4f) 1 else 0 }
                return Raster.dilatedRound(mask, w, h, 5)
            }
        }
        // Classic: scratches deviate from everything around them, so a large opening/closing
        // (the top-hat) isolates them whatever their colour.
        val opened = Raster.opened(grey, w, h, 9)
        val closed = Raster.closed(grey, w, h, 9)
        val mask = ByteArray(w * h) { i ->
            val grey0 = grey[i].toInt() and 0xFF
            val topHat = maxOf(grey0 - (opened[i].toInt() and 0xFF),
                (closed[i].toInt() and 0xFF) - grey0)
            // A pixel counts only if it differs by more than 38 grey levels from its opened or
            // closed background. For example, a grey of 200 with an opened value of 150 gives 50
            // and is marked.
            if (topHat > 38) 1 else 0
        }.let { Raster.opened(it, w, h, 2) }
        // The opening with radius 2 drops isolated specks, and the dilation by 3 grows the
        // surviving marks so that the fill starts from clean surroundings.
        return Raster.dilatedRound(mask, w, h, 3)
    }

    /** Heal the masked pixels. */
    fun fill(photo: Picture, mask: ByteArray): Picture {
        // An all-zero mask skips both healing paths and still returns a separate copy.
        if (mask.all { it == 0.toByte() }) return photo.copy()
        val w = photo.width; val h = photo.height
        // Neural: LaMa inpainting at 512x512, composited back only inside the mask.
        if (Engines.has("LaMa")) {
            val n = 512
            val small = Raster.resized(photo, n, n)
            val smallMask = Raster.resized(
                Plane(w, h, FloatArray(w * h) { mask[it].toFloat() }), n, n)
            val planes = 3 * n * n
            val imageNchw = FloatArray(planes)
            val maskNchw = FloatArray(n * n)
            for (i in 0 until n * n) {
                val c = small.px[i]
                imageNchw[i] = ((c shr 16) and 0xFF) / 255f
                imageNchw[planes / 3 + i] = ((c shr 8) and 0xFF) / 255f
                imageNchw[2 * planes / 3 + i] = (c and 0xFF) / 255f
                // Any trace above 0.01 after shrinking counts as a hole, so a one-pixel scratch
                // that averages down to a small value is not lost at 512x512.
                maskNchw[i] = if (smallMask.v[i] > 0.01f) 1f else 0f
            }
            val out = runCatching {
                Engines.run("LaMa", listOf(
                    imageNchw to longArrayOf(1, 3, n.toLong(), n.toLong()),
                    maskNchw to longArrayOf(1, 1, n.toLong(), n.toLong())))
            }.getOrNull()
            if (out != null && out.size >= planes) {
                // Outputs whose maximum exceeds 2 are taken as already being on a 0..255 scale.
                // Otherwise they are taken as 0..1 and multiplied by 255.
                val scale = if (out.max() > 2f) 1f else 255f
                val filled = Picture(n, n, IntArray(n * n) { i ->
                    (Raster.clamp(out[i] * scale) shl 16) or
                            (Raster.clamp(out[planes / 3 + i] * scale) shl 8) or
                            Raster.clamp(out[2 * planes / 3 + i] * scale)
                })
                val atPhoto = Raster.resized(filled, w, h)
                // The fill is enlarged back to photo size, but only masked pixels take it, so
                // undamaged pixels keep their exact original values.
                return Picture(w, h, IntArray(w * h) { i ->
                    if (mask[i] != 0.toByte()) atPhoto.px[i] else photo.px[i] })
            }
        }
        // Classic: grow inward from the hole's edge, filling each ring with an
        // inverse-distance-weighted average of the known pixels around it.
        val out = photo.copy(); val known = BooleanArray(w * h) { mask[it] == 0.toByte() }
        // The first ring holds the unknown pixels that touch a known pixel among their 8
        // neighbours.
        var front = (0 until w * h).filter { !known[it] && known.hasKnownNeighbour(it, w, h) }
        var rounds = 0
        // Each round usually fills at least one ring. The cap of max(w, h) rounds ends the loop
        // even if a front keeps coming back.
        while (front.isNotEmpty() && rounds++ < maxOf(w, h)) {
            // The whole ring is computed from the current known pixels before any value is
            // written, so pixels in the same ring do not feed each other and the visiting order
            // does not change the result.
            val filledNow = front.map { i ->
                val x = i % w; val y = i / w
                var lr = 0f; var lg = 0f; var lb = 0f; var total = 0f
                for (dy in -3..3) for (dx in -3..3) {
                    val nx = x + dx; val ny = y + dy
                    // Front pixels are themselves unknown, so the centre (dx = dy = 0) is always
                    // skipped here and the weight below never divides by zero.
                    if (nx !in 0 until w || ny !in 0 until h || !known[ny * w + nx]) continue
                    // Weight is 1 over the squared distance, so a direct neighbour counts 1 and
                    // the corner at (3,3) counts 1/18.
                    val weight = 1f / (dx * dx + dy * dy).toFloat()
                    val c = out.px[ny * w + nx]
                    lr += weight * ((c shr 16) and 0xFF); lg += weight * ((c shr 8) and 0xFF)
                    lb += weight * (c and 0xFF); total += weight
                }
                if (total > 0f) (Raster.clamp(lr / total) shl 16) or
                        (Raster.clamp(lg / total) shl 8) or Raster.clamp(lb / total)
                else out.px[i]
            }
            // Filled pixels become known, and later rings take their values as sources.
            front.forEachIndexed { k, i -> out.px[i] = filledNow[k]; known[i] = true }
            // A set is used because one unknown pixel can border several front pixels but must
            // enter the next ring only once.
            val next = HashSet<Int>()
            for (i in front) {
                val x = i % w; val y = i / w
                for (dy in -1..1) for (dx in -1..1) {
                    val nx = x + dx; val ny = y + dy
                    if (nx in 0 until w && ny in 0 until h && !known[ny * w + nx]) next.add(ny * w + nx)
                }
            }
            front = next.toList()
        }
        return out
    }

    /**
     * Checks the 3x3 block around i, including i itself. Callers only pass unknown pixels, so a
     * true result always comes from a real neighbour.
     */
    private fun BooleanArray.hasKnownNeighbour(i: Int, w: Int, h: Int): Boolean {
        val x = i % w; val y = i / w
        for (dy in -1..1) for (dx in -1..1) {
            val nx = x + dx; val ny = y + dy
            if (nx in 0 until w && ny in 0 until h && this[ny * w + nx]) return true
        }
        return false
    }

    /** Edge-preserving (bilateral) smoothing that removes colour noise. */
    private fun smoothed(photo: Picture): Picture {
        val w = photo.width; val h = photo.height
        val out = Picture(w, h)
        val radius = 2
        // Indexed by the sum of absolute channel differences, from 0 to 765. The weight is
        // exp(-d²/648), so it falls to about 0.37 at d ≈ 25.5 and is near zero beyond about 80,
        // which keeps edges sharp.
        val colourWeight = FloatArray(766) { kotlin.math.exp(-(it * it).toDouble() / 648.0).toFloat() }
        Parallel.rows(h) { y0, y1 ->
            for (y in y0 until y1) for (x in 0 until w) {
                val centre = photo.px[y * w + x]
                val cr = (centre shr 16) and 0xFF; val cg = (centre shr 8) and 0xFF; val cb = centre and 0xFF
                var r = 0f; var g = 0f; var b = 0f; var total = 0f
                for (dy in -radius..radius) {
                    val sy = (y + dy).coerceIn(0, h - 1)
                    for (dx in -radius..radius) {
                        val c = photo.px[sy * w + (x + dx).coerceIn(0, w - 1)]
                        val cr2 = (c shr 16) and 0xFF; val cg2 = (c shr 8) and 0xFF; val cb2 = c and 0xFF
                        // Spatial falloff is 1/(1 + d²/9), so the corner (2,2) counts about 0.53
                        // and the centre counts 1. Samples outside the picture repeat the edge
                        // pixels.
                        val weight = colourWeight[kotlin.math.abs(cr2 - cr) + kotlin.math.abs(cg2 - cg) +
                                kotlin.math.abs(cb2 - cb)] * (1f / (1f + (dx * dx + dy * dy) / 9f))
                        r += weight * cr2; g += weight * cg2; b += weight * cb2; total += weight
                    }
                }
                // The centre sample always adds a weight of 1, so total is never zero.
                out.px[y * w + x] = (Raster.clamp(r / total) shl 16) or
                        (Raster.clamp(g / total) shl 8) or Raster.clamp(b / total)
            }
        }
        return out
    }

    /** CLAHE on the luminance, applied as its gain over the original pixels. */
    fun levels(photo: Picture, boost: Boolean): Picture {
        val w = photo.width; val h = photo.height
        // The image is split into an 8x8 grid of tiles rounded up in size. For a width of 1000,
        // tileW is 125.
        val grid = 8; val tileW = ((w + grid - 1) / grid).coerceAtLeast(1)
        val tileH = ((h + grid - 1) / grid).coerceAtLeast(1)
        // The luminance weights add to 256, so the shift by 8 divides by their sum and keeps the
        // result in 0..255.
        val lum = ByteArray(w * h) { val c = photo.px[it]; (((c shr 16) and 0xFF) * 77 +
                ((c shr 8) and 0xFF) * 150 + (c and 0xFF) * 29 shr 8).toByte() }
        val luts = Array(grid * grid) { FloatArray(256) }
        for (ty in 0 until grid) for (tx in 0 until grid) {
            val hist = IntArray(256); var count = 0
            for (y in ty * tileH until minOf(h, (ty + 1) * tileH))
                for (x in tx * tileW until minOf(w, (tx + 1) * tileW)) { hist[lum[y * w + x].toInt() and 0xFF]++; count++ }
            // Tiles can lie wholly outside the image, for example columns 5..7 when the width is 5
            // and tileW is 1. They get an identity curve.
            if (count == 0) { repeat(256) { luts[ty * grid + tx][it] = it.toFloat() }; continue }
            // Each bin is capped at 1.6 times the mean count. A tile of 1000 pixels gives 6.25,
            // rounded to 6, which limits how much contrast a flat area can gain.
            val clip = maxOf(1, (1.6 * count / 256).roundToInt())
            var excess = 0
            for (i in 0 until 256) if (hist[i] > clip) { excess += hist[i] - clip; hist[i] = clip }
            // Clipped counts are spread evenly, with the remainder going one each to the lowest
            // bins, so the histogram total stays equal to count.
            val perBin = excess / 256; var left = excess - perBin * 256
            for (i in 0 until 256) { hist[i] += perBin; if (left > 0) { hist[i]++; left-- } }
            var cumulative = 0
            // The cumulative share times 255 maps each luminance to its equalised value, and the
            // last bin always reaches 255.
            for (i in 0 until 256) { cumulative += hist[i]; luts[ty * grid + tx][i] = cumulative * 255f / count }
        }
        val out = Picture(w, h)
        Parallel.rows(h) { y0, y1 ->
            for (y in y0 until y1) {
                // Tile centres sit at half a tile. For y = 0 and tileH = 10, fy is -0.45, ty0 is
                // -1 and wy is 0.55, but both rows clamp to tile 0, so the edge uses that tile
                // alone.
                val fy = (y + 0.5f) / tileH - 0.5f
                val ty0 = kotlin.math.floor(fy).toInt(); val wy = fy - ty0
                val ya = ty0.coerceIn(0, grid - 1); val yb = (ty0 + 1).coerceIn(0, grid - 1)
                for (x in 0 until w) {
                    val fx = (x + 0.5f) / tileW - 0.5f
                    val tx0 = kotlin.math.floor(fx).toInt(); val wx = fx - tx0
                    val xa = tx0.coerceIn(0, grid - 1); val xb = (tx0 + 1).coerceIn(0, grid - 1)
                    val l = lum[y * w + x].toInt() and 0xFF
                    val mapped = (luts[ya * grid + xa][l] * (1 - wx) + luts[ya * grid + xb][l] * wx) * (1 - wy) +
                            (luts[yb * grid + xa][l] * (1 - wx) + luts[yb * grid + xb][l] * wx) * wy
                    val c = photo.px[y * w + x]
                    val gain = mapped - l
                    val channelBoost = if (boost) 1.25f else 1f
                    // Every channel receives the same gain as its luminance, so the pixel's
                    // offsets from its luminance, and with them its hue, are kept or scaled by
                    // channelBoost.
                    val r = l + gain + (((c shr 16) and 0xFF) - l) * channelBoost
                    val g = l + gain + (((c shr 8) and 0xFF) - l) * channelBoost
                    val b = l + gain + ((c and 0xFF) - l) * channelBoost
                    out.px[y * w + x] = (Raster.clamp(r) shl 16) or (Raster.clamp(g) shl 8) or Raster.clamp(b)
                }
            }
        }
        return out
    }

    /**
     * Output is four times the size with the network and twice the size with the classic path.
     * Callers therefore cannot rely on a fixed scale factor.
     */
    private fun upscale(photo: Picture, check: () -> Unit): Picture {
        // Neural 4x in 256-pixel tiles for photos up to 700 px on the long side; a sharpened
        // 2x resize otherwise or when the network fails.
        if (Engines.has("SuperResPhoto") && maxOf(photo.width, photo.height) <= 700) {
            val scale = 4; val tile = 256
            val out = Picture(photo.width * scale, photo.height * scale)
            var y = 0
            while (y < photo.height) { var x = 0
                while (x < photo.width) { check()
                    val w = minOf(tile, photo.width - x); val h = minOf(tile, photo.height - y)
                    val planes = 3 * tile * tile
                    val input = FloatArray(planes)
                    for (ty in 0 until tile) for (tx in 0 until tile) {
                        // Edge tiles are padded by repeating the last row and column, so every
                        // request uses the full 256x256 shape.
                        val c = photo.px[minOf(photo.height - 1, y + ty) * photo.width + minOf(photo.width - 1, x + tx)]
                        val i = ty * tile + tx
                        input[i] = ((c shr 16) and 0xFF) / 255f
                        input[planes / 3 + i] = ((c shr 8) and 0xFF) / 255f
                        input[2 * planes / 3 + i] = (c and 0xFF) / 255f
                    }
                    val r = runCatching {
                        Engines.run("SuperResPhoto", input, longArrayOf(1, 3, tile.toLong(), tile.toLong()))
                    }.getOrNull() ?: return classicUpscale(photo)
                    val big = tile * scale; val p = big * big
                    if (r.size < 3 * p) return classicUpscale(photo)
                    // The result rows are read with a stride of 1024, and only the part backed by
                    // real pixels is copied, which drops the padding.
                    for (yy in 0 until h * scale) for (xx in 0 until w * scale) {
                        val i = yy * big + xx
                        out.px[(y * scale + yy) * out.width + x * scale + xx] =
                            (Raster.clamp(r[i] * 255) shl 16) or (Raster.clamp(r[p + i] * 255) shl 8) or
                                    Raster.clamp(r[2 * p + i] * 255)
                    }
                    x += tile
                }
                y += tile
            }
            return out
        }
        return classicUpscale(photo)
    }

    private fun classicUpscale(photo: Picture): Picture {
        // A photo whose longer side exceeds 2400 is returned at its current size without resizing
        // or sharpening.
        if (maxOf(photo.width, photo.height) > 2400) return photo
        return ScanLooks.sharpened(Raster.resized(photo, photo.width * 2, photo.height * 2), 0.5f, 1.2)
    }
}
