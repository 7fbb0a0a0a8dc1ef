/*
 * Turns a page image into one of a fixed set of finished looks, then applies optional brightness,
 * contrast and sharpness controls. apply picks the look, falling back from a smart look to its
 * classic one when the model may not run, and chains small stages such as evenLight, whitePaper,
 * deepenInk, vivid and blackAndWhite. Every stage reads a packed RGB Picture and returns a new
 * one; only cleanRim changes its argument in place. Most per-pixel stages build a 256-entry table
 * once and split the rows across workers through Parallel.rows or map.
 */
package com.cylaza.desktop.imaging

import com.cylaza.desktop.ai.DocRes
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

object ScanLooks {

    fun apply(
        page: Picture,
        look: ScanLook,
        adjustments: Adjustments = Adjustments(),
        ai: Boolean = true,
        keep: DocRes.LightMaps? = null,
        saved: Boolean = false,
    ): Picture {
        // No model on this machine? The smart looks fall back to their classic counterparts.
        val chosen = if (look.isSmart && (!ai || !DocRes.available)) look.classic else look
        val out = when (chosen) {
            // A copy rather than the page itself, so the result never aliases the caller's pixels.
            ScanLook.ORIGINAL     -> page.copy()
            // The signature look: light evened out, then redrawn by CrispPrint —
            // at the size it will be saved at when saving.
            ScanLook.PDF_AI       -> crisp(page, ai, keep, saved)
            // The AI restores the page first; then the classic engine finishes it.
            ScanLook.SMART_COLOR  -> vivid(whitePaper(restore(page, DocRes.Task.APPEARANCE, keep)), 1.25)
            ScanLook.SMART_BW     -> blackAndWhite(restore(page, DocRes.Task.APPEARANCE, keep))
            // The restored page is computed once and shared by both branches; a mean saturation
            // above 18 on the 0–255 scale takes the colour finish.
            ScanLook.SMART_AUTO   -> {
                val r = restore(page, DocRes.Task.APPEARANCE, keep)
                if (colourfulness(r) > 18.0) vivid(whitePaper(r), 1.15) else deepenInk(whitePaper(r), 1.0)
            }
            // Scan from a photo — the light is evened out, as if the page had
            // been laid flat in a scanner.
            ScanLook.SCAN         -> deepenInk(whitePaper(evenLight(page, keepColour = false)), 1.0)
            // Even light plus a vivid, punchy finish.
            ScanLook.FULL_FIX     -> vivid(deepenInk(whitePaper(evenLight(page, keepColour = true)), 1.2), 1.3)
            // A gentle touch-up that fixes exposure but never re-processes colour.
            ScanLook.NATURAL      -> autoLevels(page)
            ScanLook.SHADOW_FREE  -> deepenInk(evenLight(page, keepColour = true), 0.35)
            ScanLook.BLACK_WHITE  -> blackAndWhite(evenLight(page, keepColour = false))
            ScanLook.CLEAN        -> clean(page)
            ScanLook.PAPER        -> whitePaper(evenLight(page, keepColour = true))
            ScanLook.GRAYSCALE    -> grey(autoLevels(page))
            ScanLook.FADED_TEXT   -> deepenInk(whitePaper(evenLight(page, keepColour = false)), 2.2)
            ScanLook.INK_SAVER    -> inkSaver(grey(whitePaper(evenLight(page, keepColour = false))))
            // Each channel becomes 255 minus itself, and the mask drops the top byte, so the alpha
            // byte of the result is always zero.
            ScanLook.INVERTED     -> Picture(page.width, page.height, IntArray(page.px.size) { page.px[it].inv() and 0xFFFFFF })
            ScanLook.VINTAGE      -> vintage(page)
        }
        // Neutral adjustments skip a full extra pass over the pixels.
        return if (adjustments.neutral) out else adjust(out, adjustments)
    }

    /* PDF · Smart: even the light (after the model's deshadow pass when allowed),
       then let CrispPrint redraw the page, at the saved size when saving. If
       that runs out of memory, fall back to a gentle ink deepening. */
    private fun crisp(page: Picture, ai: Boolean, keep: DocRes.LightMaps?, saved: Boolean): Picture {
        // The deshadow pass runs only when both the caller and the machine allow the model; the
        // classic evener runs afterwards either way.
        val clean = evenLight(
            if (ai && DocRes.available) restore(page, DocRes.Task.DESHADOW, keep) else page,
            keepColour = true,
        )
        // When not saving, the page is redrawn at its own size.
        val (w, h) = if (saved) CrispPrint.savedSize(page.width, page.height) else page.width to page.height
        // An OutOfMemoryError during the redraw is turned into null, so a large page still gets a
        // result.
        val pdf = try { CrispPrint.finished(clean, w, h, tonePictures = ::pictureTone) } catch (_: OutOfMemoryError) { null }
        return pdf ?: deepenInk(clean, 0.35)
    }

    /**
     * Paint over a dark rim along each edge: within a strip of [share] of the
     * shorter side, the pixels before the first near-white one take that
     * pixel's colour. Pages too small for the strip are left alone.
     * Mutates the page in place.
     */
    fun cleanRim(page: Picture, share: Float = 0.012f) {
        val w = page.width
        val h = page.height
        // Strip width is a share of the shorter side with a floor of 3: a 1000×1400 page gives
        // round(12.0) = 12 pixels, so both sides must be at least 48 for any painting.
        val rim = maxOf(3, (minOf(w, h) * share).roundToInt())
        if (w < rim * 4 || h < rim * 4) return
        fun paper(c: Int): Boolean =
            ((c shr 16) and 0xFF) >= 238 && ((c shr 8) and 0xFF) >= 238 && (c and 0xFF) >= 238
        val px = page.px
        for (x in 0 until w) {
            var d = 0
            // Counts dark pixels inward from the top edge, stopping at the first paper pixel or at
            // the strip width.
            while (d < rim && !paper(px[d * w + x])) d++
            if (d in 1 until rim) {
                val color = px[d * w + x]
                for (y in 0 until d) px[y * w + x] = color
            }
            d = 0
            // Same scan inward from the bottom edge of this column.
            while (d < rim && !paper(px[(h - 1 - d) * w + x])) d++
            if (d in 1 until rim) {
                val color = px[(h - 1 - d) * w + x]
                for (y in 0 until d) px[(h - 1 - y) * w + x] = color
            }
        }
        // Rows repeat the scan from the left and right edges, after the columns, so corner pixels
        // may be painted twice and the row pass wins.
        for (y in 0 until h) {
            val left = y * w
            var d = 0
            while (d < rim && !paper(px[left + d])) d++
            if (d in 1 until rim) {
                val color = px[left + d]
                for (x in 0 until d) px[left + x] = color
            }
            d = 0
            while (d < rim && !paper(px[left + w - 1 - d])) d++
            if (d in 1 until rim) {
                val color = px[left + w - 1 - d]
                for (x in 0 until d) px[left + (w - 1 - x)] = color
            }
        }
    }

    /** Tone curve for pictures CrispPrint draws: darkest levels pressed down, highlights clipped to white. */
    private fun pictureTone(page: Picture): Picture {
        // Three pieces: 0–80 squeezed into 0–25, 244 and above forced to 255, and a line joining
        // 80→25 to 244→255 in between, so 162 maps to 140 and 243 to 254.
        val table = IntArray(256) { v ->
            when {
                v <= 80 -> v * 25 / 80
                v >= 244 -> 255
                else -> (25 + (v - 80) * 230f / 164).roundToInt()
            }
        }
        return map(page) { c ->
            (table[(c shr 16) and 0xFF] shl 16) or (table[(c shr 8) and 0xFF] shl 8) or table[c and 0xFF]
        }
    }

    /** Ask the model; fall back to the classic evener when it returns nothing. */
    private fun restore(page: Picture, task: DocRes.Task, keep: DocRes.LightMaps?): Picture {
        // A null model result falls back to evenLight, which keeps colour only for the deshadow
        // task.
        return DocRes.restore(page, task, keep)
            ?: evenLight(page, keepColour = task == DocRes.Task.DESHADOW)
    }

    private inline fun map(p: Picture, crossinline f: (Int) -> Int): Picture {
        val out = Picture(p.width, p.height)
        // Rows are split into ranges [y0, y1); each worker writes only its own indices in out.
        Parallel.rows(p.height) { y0, y1 ->
            for (i in y0 * p.width until y1 * p.width) out.px[i] = f(p.px[i])
        }
        return out
    }

    /**
     * Packs three float channels into one RGB int after Raster.clamp, with no alpha byte.
     */
    private fun packFloat(r: Float, g: Float, b: Float): Int =
        (Raster.clamp(r) shl 16) or (Raster.clamp(g) shl 8) or Raster.clamp(b)

    /** Remove shadows, shade, and yellow light by dividing the page by a smooth
     *  lighting map (the whiteboard/document "shading correction" technique). */
    fun evenLight(page: Picture, keepColour: Boolean): Picture {
        // The lighting map is estimated on a reduced copy, and every step below on it is per
        // channel.
        val small = Raster.fitted(page, 512)
        val (sw, sh) = small.width to small.height
        val sigma = 6.0
        val kernel = Raster.gaussian(sigma)
        val bgCh = Array(3) { ch ->
            val shift = 16 - ch * 8
            val bytes = ByteArray(sw * sh) { ((small.px[it] shr shift) and 0xFF).toByte() }
            // Paper estimate: the bright side of local levels, smoothed heavily
            // enough that text can't bleed in.
            val bright = Raster.dilatedRound(bytes, sw, sh, 15)
            val smooth = Raster.median(bright, sw, sh, 21)
            Raster.blurred(FloatArray(sw * sh) { (smooth[it].toInt() and 0xFF).toFloat() }, sw, sh, kernel)
        }
        if (!keepColour) {
            // Grey lighting map: luma of the three channels.
            for (i in 0 until sw * sh) {
                // The grey map uses the same 0.299/0.587/0.114 luma weights as grey, so the
                // division changes brightness but not hue.
                val g = 0.299f * bgCh[0][i] + 0.587f * bgCh[1][i] + 0.114f * bgCh[2][i]
                bgCh[0][i] = g; bgCh[1][i] = g; bgCh[2][i] = g
            }
        }
        val w = page.width; val h = page.height
        val out = Picture(w, h)
        // A pixel exactly as bright as the local paper estimate lands on 245: 120 under a
        // background of 200 becomes 245·120/200 = 147.
        val gain = 245f
        val mx = IntArray(w); val fx = FloatArray(w)
        for (x in 0 until w) {
            // Maps the centre of full-size column x onto the small map; mx is capped at sw − 2 so
            // mx + 1 stays inside, and a one-column map drops to 0 with x1 also 0.
            val sx = (((x + 0.5f) * sw / w) - 0.5f).coerceIn(0f, sw - 1f)
            mx[x] = sx.toInt().coerceAtMost(sw - 2).coerceAtLeast(0); fx[x] = sx - mx[x]
        }
        // Sample the lighting map bilinearly and divide each pixel by it.
        Parallel.rows(h) { y0, y1 ->
            for (y in y0 until y1) {
                // Row mapping uses the same centre-aligned formula, computed per row inside the
                // worker.
                val sy = (((y + 0.5f) * sh / h) - 0.5f).coerceIn(0f, sh - 1f)
                val my0 = sy.toInt().coerceAtMost(sh - 2).coerceAtLeast(0); val fy = sy - my0
                val ry0 = my0 * sw; val ry1 = kotlin.math.min(sh - 1, my0 + 1) * sw
                for (x in 0 until w) {
                    val mx0 = mx[x]; val x1 = kotlin.math.min(sw - 1, mx0 + 1); val fxx = fx[x]
                    val c = page.px[y * w + x]
                    var rgb = 0
                    for (ch in 0 until 3) {
                        val bg = (bgCh[ch][ry0 + mx0] * (1 - fxx) + bgCh[ch][ry0 + x1] * fxx) * (1 - fy) +
                                 (bgCh[ch][ry1 + mx0] * (1 - fxx) + bgCh[ch][ry1 + x1] * fxx) * fy
                        val ci = ((c shr (16 - ch * 8)) and 0xFF).toFloat()
                        // max(1f, bg) keeps a black patch of the map from dividing by zero;
                        // channels are shifted in red first.
                        rgb = (rgb shl 8) or Raster.clamp(gain * ci / kotlin.math.max(1f, bg))
                    }
                    out.px[y * w + x] = rgb
                }
            }
        }
        return out
    }

    /** Brighten paper to near white and stretch contrast. */
    fun whitePaper(page: Picture): Picture {
        val bytes = Raster.greyBytes(page)
        // The paper level is the 75th-percentile grey, floored at 120 so a dark page is at most
        // roughly doubled; with bg = 200, 200 maps to 250 and 100 to 125.
        val bg = kotlin.math.max(120, Raster.percentile(bytes, 0.75))
        val lut = IntArray(256) { v -> Raster.clamp(v * 250f / bg) }
        val out = Picture(page.width, page.height)
        Parallel.rows(page.height) { y0, y1 ->
            for (i in y0 * page.width until y1 * page.width) {
                val c = page.px[i]
                out.px[i] = (lut[(c shr 16) and 0xFF] shl 16) or (lut[(c shr 8) and 0xFF] shl 8) or lut[c and 0xFF]
            }
        }
        return out
    }

    /** Darken ink with a gamma curve below the paper level. */
    fun deepenInk(page: Picture, strength: Double): Picture {
        // Strength 1.0 gives gamma 1.6, strength 0.35 gives 1.21 and 2.2 gives 2.32.
        val gamma = 1.0 + 0.6 * strength
        val lut = IntArray(256) { v ->
            val t = v / 255.0
            // Levels above 0.92·255 (about 235) pass unchanged; below, the curve is scaled so it
            // meets them at 0.92: input 117 gives 0.92·0.5^1.6 ≈ 0.304, which is 77.
            val curved = if (t > 0.92) t else 0.92 * ((t / 0.92).pow(gamma))
            (curved * 255).toInt().coerceIn(0, 255)
        }
        val out = Picture(page.width, page.height)
        Parallel.rows(page.height) { y0, y1 ->
            for (i in y0 * page.width until y1 * page.width) {
                val c = page.px[i]
                out.px[i] = (lut[(c shr 16) and 0xFF] shl 16) or (lut[(c shr 8) and 0xFF] shl 8) or lut[c and 0xFF]
            }
        }
        return out
    }

    /** Saturation boost for photographed colour. HSV-style chroma scaling. */
    fun vivid(page: Picture, saturation: Double): Picture = map(page) { argb ->
        val r = (argb shr 16) and 0xFF; val g = (argb shr 8) and 0xFF; val b = argb and 0xFF
        val mx = maxOf(r, g, b); val mn = minOf(r, g, b)
        // Greys, where all channels are equal, are returned untouched.
        if (mx == mn) argb else {
            // Scaling the distance from the largest channel keeps that channel fixed; the cap
            // mx/(mx − mn) stops the smallest falling below 0. With (200, 150, 100) and 1.25 the
            // cap is 2, giving (200, 137.5, 75).
            val s = saturation.coerceAtMost(mx.toDouble() / (mx - mn)).toFloat()
            packFloat(mx - (mx - r) * s, mx - (mx - g) * s, mx - (mx - b) * s)
        }
    }

    /** Pure black-on-white via local adaptive threshold — steady on uneven lighting. */
    fun blackAndWhite(page: Picture): Picture {
        val w = page.width; val h = page.height
        val bytes = Raster.greyBytes(page)
        // Block size grows with the longer side and is forced odd, at least 15: a 2000-pixel page
        // gives 50 or 1 = 51.
        val block = max(15, (max(w, h) / 40) or 1)
        // For block 51 this gives sigma 0.3·(25 − 1) + 0.8 = 8.0, and the Gaussian is limited to
        // half the block.
        val sigma = 0.3 * ((block - 1) * 0.5 - 1) + 0.8
        val mean = Raster.blurred(FloatArray(w * h) { (bytes[it].toInt() and 0xFF).toFloat() },
            w, h, Raster.gaussian(sigma, radius = block / 2))
        // A pixel counts as paper when it is brighter than its local mean minus 12, so flat areas
        // a little under their mean stay white.
        val bin = ByteArray(w * h) { if ((bytes[it].toInt() and 0xFF) > mean[it] - 12f) 1 else 0 }
        val out = Picture(w, h)
        Parallel.rows(h) { y0, y1 ->
            for (y in y0 until y1) for (x in 0 until w) {
                var n = 0
                for (dy in -1..1) for (dx in -1..1)
                    // Neighbours past the border are clamped to the edge pixel, so border pixels
                    // still vote over nine values.
                    n += bin[Math.min(Math.max(y + dy, 0), h - 1) * w + Math.min(Math.max(x + dx, 0), w - 1)]
                // Majority vote over the 3×3 neighbourhood drops isolated speckles.
                out.px[y * w + x] = if (n >= 5) 0xFFFFFF else 0
            }
        }
        return out
    }

    /** Autocontrast from the grey levels: stretch the 1st–99.5th percentile to the full range. */
    fun autoLevels(page: Picture): Picture {
        val grey = Raster.greyBytes(page)
        // lo is held at 225 or below, so the span of at least 30 levels ends inside 0..255: on a
        // page of paper with under 1% ink, lo is 225 and paper stays white.
        val lo = minOf(Raster.percentile(grey, 0.01), 225)
        // The span is kept at least 30 levels so a flat page is not blown up; with lo 20 and hi
        // 220, level 120 maps to about 127.
        val hi = max(Raster.percentile(grey, 0.995), lo + 30)
        val lut = IntArray(256) { v -> Raster.clamp((v - lo) * 255f / (hi - lo)) }
        val out = Picture(page.width, page.height)
        Parallel.rows(page.height) { y0, y1 ->
            for (i in y0 * page.width until y1 * page.width) {
                val c = page.px[i]
                out.px[i] = (lut[(c shr 16) and 0xFF] shl 16) or (lut[(c shr 8) and 0xFF] shl 8) or lut[c and 0xFF]
            }
        }
        return out
    }

    /** Luma-weighted grey, replicated across channels. */
    fun grey(page: Picture): Picture = map(page) { c ->
        val g = Raster.clamp(0.299f * ((c shr 16) and 0xFF) + 0.587f * ((c shr 8) and 0xFF) + 0.114f * (c and 0xFF))
        (g shl 16) or (g shl 8) or g
    }

    /** Bilateral smoothing, sharpening, then autocontrast — lifts paper, keeps edges crisp. */
    fun clean(page: Picture): Picture {
        val w = page.width; val h = page.height
        val radius = 3; val sigma = 7.0
        // Spatial weights for a 7×7 window, zeroed outside a disc of squared radius 12.75, so
        // (3,1) is kept but (3,2) and (3,3) are dropped.
        val space = FloatArray((2 * radius + 1) * (2 * radius + 1))
        for (dy in -radius..radius) for (dx in -radius..radius) {
            val d2 = (dx * dx + dy * dy).toFloat()
            space[(dy + radius) * (2 * radius + 1) + dx + radius] =
                if (d2 > 12.75f) 0f else exp(-d2 / (2 * sigma * sigma)).toFloat()
        }
        // Weight by the summed absolute channel difference (0..765).
        val range = FloatArray(256 * 3 + 1) { d -> exp(-(d.toDouble() * d) / (2 * 40.0 * 40.0)).toFloat() }
        val smoothed = Picture(w, h)
        Parallel.rows(h) { y0, y1 ->
            for (y in y0 until y1) for (x in 0 until w) {
                    val c0 = page.px[y * w + x]; val r0 = (c0 shr 16) and 0xFF; val g0 = (c0 shr 8) and 0xFF; val b0 = c0 and 0xFF
                    var sr = 0f; var sg = 0f; var sb = 0f; var wgt = 0f
                    for (dy in -radius..radius) {
                        val yy = (y + dy).coerceIn(0, h - 1)
                        for (dx in -radius..radius) {
                            val s = space[(dy + radius) * (2 * radius + 1) + dx + radius]
                            // Skips the window corners zeroed above.
                            if (s == 0f) continue
                            val xx = (x + dx).coerceIn(0, w - 1)
                            val n = page.px[yy * w + xx]; val nr = (n shr 16) and 0xFF; val ng = (n shr 8) and 0xFF; val nb = n and 0xFF
                            // The centre pixel always has weight 1·1, so wgt is never zero at the
                            // division below.
                            val rw = s * range[abs(nr - r0) + abs(ng - g0) + abs(nb - b0)]
                            sr += rw * nr; sg += rw * ng; sb += rw * nb; wgt += rw
                        }
                    }
                    smoothed.px[y * w + x] = packFloat(sr / wgt, sg / wgt, sb / wgt)
                }
        }
        // The smoothed page is sharpened with amount 0.6 and sigma 2.0, then stretched by
        // autoLevels.
        return autoLevels(sharpened(smoothed, 0.6f, 2.0))
    }

    /** Unsharp mask: v + amount·(v − blur(v)), Gaussian blur of the given sigma. */
    fun sharpened(page: Picture, amount: Float, sigma: Double): Picture {
        val w = page.width; val h = page.height
        // Channels are interleaved three floats per pixel so a single blur call covers all of
        // them.
        val src = FloatArray(w * h * 3)
        for (i in page.px.indices) { val c = page.px[i]; src[i * 3] = ((c shr 16) and 0xFF).toFloat(); src[i * 3 + 1] = ((c shr 8) and 0xFF).toFloat(); src[i * 3 + 2] = (c and 0xFF).toFloat() }
        val blur = Raster.blurred(src, w, h, Raster.gaussian(sigma), channels = 3)
        val out = Picture(w, h)
        for (i in page.px.indices) {
            // v·(1 + a) − blur·a: with v = 100, blur 80 and amount 0.6 the result is 112.
            out.px[i] = packFloat(
                src[i * 3] * (1 + amount) - blur[i * 3] * amount,
                src[i * 3 + 1] * (1 + amount) - blur[i * 3 + 1] * amount,
                src[i * 3 + 2] * (1 + amount) - blur[i * 3 + 2] * amount)
        }
        return out
    }

    /** Ink saver: squeezes every level into the light half so less ink goes down. */
    fun inkSaver(page: Picture): Picture = map(page) { c ->
        val corr = { v: Int -> (v * 0.55f + 114.75f) }
        packFloat(corr((c shr 16) and 0xFF), corr((c shr 8) and 0xFF), corr(c and 0xFF))
    }

    /** Vintage sepia. */
    fun vintage(page: Picture): Picture = map(page) { c ->
        val r = ((c shr 16) and 0xFF).toFloat(); val g = ((c shr 8) and 0xFF).toFloat(); val b = (c and 0xFF).toFloat()
        // The red and green rows sum to more than 1 (1.351 and 1.203), so bright pixels clip at
        // 255; white comes out as (255, 255, 239) before clamping.
        packFloat(
            0.393f * r + 0.769f * g + 0.189f * b,
            0.349f * r + 0.686f * g + 0.168f * b,
            0.272f * r + 0.534f * g + 0.131f * b)
    }

    /** Per-page brightness, contrast and sharpness controls. */
    fun adjust(page: Picture, a: Adjustments): Picture {
        val gain = 1f + a.contrast
        // The offset keeps level 128 fixed under any contrast, and brightness shifts all levels by
        // up to 80 per unit: contrast 0.5 maps 200 to 300 − 64 = 236.
        val offset = 128f * (1 - gain) + a.brightness * 80f
        fun f(v: Int) = Raster.clamp(v * gain + offset)
        val lut = IntArray(256) { f(it) }
        val out = Picture(page.width, page.height)
        Parallel.rows(page.height) { y0, y1 ->
            for (i in y0 * page.width until y1 * page.width) {
                val c = page.px[i]
                out.px[i] = (lut[(c shr 16) and 0xFF] shl 16) or (lut[(c shr 8) and 0xFF] shl 8) or lut[c and 0xFF]
            }
        }
        // A sharpness of exactly zero skips the unsharp pass.
        return if (a.sharpness == 0f) out else sharpened(out, a.sharpness, sigma = 1.5)
    }

    /** Mean per-pixel HSV saturation on a 0–255 scale. SMART_AUTO uses it to
        choose between a colour finish and an ink finish. */
    fun colourfulness(page: Picture): Double {
        var total = 0.0
        for (c in page.px) {
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            val mx = maxOf(r, g, b); val mn = minOf(r, g, b)
            // Per-pixel saturation (max − min)/max on a 0–255 scale; black pixels add nothing but
            // still count in the average, so dark pages read as less colourful.
            if (mx > 0) total += (mx - mn) * 255.0 / mx
        }
        return total / page.px.size
    }
}
