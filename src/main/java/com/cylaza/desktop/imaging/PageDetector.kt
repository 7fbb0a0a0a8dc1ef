/*
 * Finds the four corners of a photographed page, cuts the page out, and straightens its text.
 * detect works on a shrunk copy of the photo. It gathers candidate quads from contours of edge
 * maps and thresholded masks of three channels, drops near-duplicates, and scores each with
 * Evidence against grey gradients and blurred Lab colour. It then keeps the largest well-supported
 * quad and snaps its corners onto refitted edge lines. Corners travel between detect, cutSize and
 * warp as top-left, top-right, bottom-right, bottom-left in unit coordinates. textAngle measures a
 * small text lean from ink projection profiles, and rotate applies it, filling the uncovered
 * corners with the border's median colour.
 */
package com.cylaza.desktop.imaging

import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Classical computer vision for one photographed page: grey, saturation,
 * edges, contours — deterministic.
 */
object PageDetector {
    /** A frame inset 4% from the photo's edges. */
    val fallback: List<Pt> = listOf(Pt(.04, .04), Pt(.96, .04), Pt(.96, .96), Pt(.04, .96))

    /** The whole photo as a quad. */
    val whole: List<Pt> = listOf(Pt(0.0, 0.0), Pt(1.0, 0.0), Pt(1.0, 1.0), Pt(0.0, 1.0))

    /**
     * The best page quad in unit coordinates, or null when nothing is good
     * enough.
     */
    fun detect(photo: Picture, work: Int = 640): List<Pt>? {
        val small = Raster.fitted(photo, work)
        // Null passes straight through when no candidate reaches the 0.25 score floor in detectIn.
        val quad = detectIn(small) ?: return null
        // Dividing by the working raster's size gives unit coordinates, so the caller can apply
        // the quad to the full-size photo.
        return quad.map { Pt(it.x / small.width, it.y / small.height) }
    }

    /**
     * Takes and returns pixel coordinates of the picture it is given. It returns null only when no
     * candidate scores at least 0.25.
     */
    fun detectIn(small: Picture): List<Pt>? {
        val evidence = Evidence(small)
        val seen = HashSet<List<Int>>()
        val scored = ArrayList<Pair<Double, List<Pt>>>()
        for (quad in candidates(small)) {
            // Each corner is bucketed into 6-pixel cells, so near-identical quads from different
            // channels and thresholds are scored once. For example, corner (100.0, 37.9) becomes
            // (16, 6); the list key compares by content in the HashSet.
            val key = quad.flatMap { listOf((it.x / 6).toInt(), (it.y / 6).toInt()) }
            if (!seen.add(key)) continue
            val score = evidence.score(quad)
            if (score >= 0.25) scored += score to quad
        }
        if (scored.isEmpty()) return null
        val top = scored.maxOf { it.first }
        // Among quads broadly as well-supported as the best, the LARGEST wins.
        val best = scored.filter { it.first >= 0.6 * top }.maxBy { area(it.second) }
        // Refinement only nudges corners; each one moves by at most 4% of the working raster's
        // diagonal.
        return evidence.refine(best.second)
    }

    /** The page-likeness score of given unit-coordinate quads. */
    fun evidence(photo: Picture, outlines: List<List<Pt>>, work: Int = 640): List<Double> {
        val small = Raster.fitted(photo, work)
        val e = Evidence(small)
        // Outlines are scaled into the working raster's pixels before scoring. The result has one
        // score per outline, in the same order.
        return outlines.map { corners -> e.score(corners.map { Pt(it.x * small.width, it.y * small.height) }) }
    }

    // ── candidates ─────────────────────────────────────────────────────────

    private fun candidates(small: Picture): List<List<Pt>> {
        val w = small.width
        val h = small.height
        val photoArea = w.toDouble() * h
        val grey = Raster.grey(small)
        val (sat, value) = Raster.saturationAndValue(small)
        // Paper is bright and unsaturated: value minus saturation.
        val paper = Plane(w, h, FloatArray(w * h) { max(0f, value.v[it] - sat.v[it]) })
        val out = ArrayList<List<Pt>>()
        // The order matters: index 1 is the saturation plane, whose mask is inverted below.
        val planes = listOf(grey, sat, paper)
        planes.forEachIndexed { channelIndex, plane ->
            val smoothed = Raster.blurred(Raster.plane(Raster.bytes(plane), w, h).v, w, h, Raster.five)
                .also { for (i in it.indices) it[i] = Raster.clamp(it[i]).toFloat() }
            // This one smoothed plane feeds all three Canny passes and the Otsu mask of this
            // channel.
            val blurred = Plane(w, h, smoothed)
            // Canny at three threshold pairs, from faint edges to strong ones.
            for ((low, high) in listOf(20f to 60f, 30f to 90f, 60f to 160f)) {
                // Dilating the edge map bridges small gaps, so a page border that Canny breaks up
                // still forms one closed outline.
                val closed = Raster.dilated(Raster.canny(blurred, low, high), w, h, 3)
                out += quads(closed, w, h, photoArea)
            }
            val grey8 = Raster.bytes(blurred)
            val threshold = Raster.otsu(grey8)
            // The != acts as an exclusive or. For grey and paper, pixels above the Otsu threshold
            // become foreground. For saturation (index 1), pixels below it do, since paper is the
            // unsaturated region.
            val raw = ByteArray(w * h) { if (((grey8[it].toInt() and 0xff) > threshold) != (channelIndex == 1)) 1 else 0 }
            // Closing then opening with size 9 first fills small dark holes such as text inside
            // the sheet, then removes small specks outside it.
            val mask = Raster.opened(Raster.closed(raw, w, h, 9), w, h, 9)
            // Each channel yields four binary maps (three edge maps, one mask), so twelve maps
            // feed the candidate list in all.
            out += quads(mask, w, h, photoArea)
        }
        // The list may hold duplicates and overlapping quads; detectIn removes near-duplicates by
        // its grid key.
        return out
    }

    private fun quads(binary: ByteArray, w: Int, h: Int, photoArea: Double): List<List<Pt>> {
        val result = mutableListOf<List<Pt>>()
        for (outline in Contours.outlines(binary, w, h, 0.10 * photoArea)) {
            // Outlines smaller than 10% of the photo are skipped before any simplification work.
            if (Contours.area(outline) < 0.10 * photoArea) continue
            // The convex hull is tried as well as the raw outline, so an outline with a dent can
            // still simplify to four corners.
            for (shape in listOf(outline, Contours.hull(outline))) {
                val perimeter = Contours.perimeter(shape)
                // Tolerances grow from 1.5% to 6% of the perimeter. The first one that gives a
                // convex four-corner shape ends the loop through break, even if the angle or area
                // test then rejects it.
                for (epsilon in listOf(0.015, 0.025, 0.04, 0.06)) {
                    val corners = Contours.simplified(shape, epsilon * perimeter)
                    if (corners.size == 4 && Contours.isConvex(corners)) {
                        // order puts the corners into top-left, top-right, bottom-right,
                        // bottom-left sequence, which anglesOk and Evidence rely on.
                        val q = order(corners)
                        if (anglesOk(q) && area(q) >= 0.10 * photoArea) result += q
                        break
                    }
                }
            }
        }
        return result
    }

    /**
     * Rejects quads whose interior angles stray far from square.
     */
    private fun anglesOk(q: List<Pt>): Boolean {
        for (i in 0 until 4) {
            val a = q[(i + 3) % 4]
            val b = q[i]
            val c = q[(i + 1) % 4]
            val v1x = a.x - b.x; val v1y = a.y - b.y
            val v2x = c.x - b.x; val v2y = c.y - b.y
            // A zero-length side makes the product near zero; such a degenerate quad is rejected
            // rather than divided by.
            val mag = hypot(v1x, v1y) * hypot(v2x, v2y)
            if (mag < 1e-6) return false
            // |cos| > 0.6 means the angle lies outside roughly 53°..127°, which rejects strongly
            // sheared or collapsed shapes.
            if (abs((v1x * v2x + v1y * v2y) / mag) > 0.6) return false
        }
        return true
    }

    /**
     * Shoelace formula over exactly four points. The absolute value makes the result independent
     * of winding direction.
     */
    fun area(q: List<Pt>): Double =
        (0 until 4).sumOf { q[it].x * q[(it + 1) % 4].y - q[(it + 1) % 4].x * q[it].y }.let { abs(it) / 2 }

    fun order(points: List<Pt>): List<Pt> {
        // With y pointing down, the smallest x+y is top-left and the largest is bottom-right.
        val bySum = points.sortedBy { it.x + it.y } // tl … br
        val byDiff = points.sortedBy { it.y - it.x } // tr … bl
        // Example: square (0,0),(10,0),(10,10),(0,10). Sums 0,10,20,10 give tl (0,0) and br
        // (10,10). y−x values 0,−10,0,10 give tr (10,0) and bl (0,10).
        return listOf(bySum.first(), byDiff.first(), bySum.last(), byDiff.last())
    }

    // ── warp ───────────────────────────────────────────────────────────────

    /** Target (width, height) of the warped sheet for a unit-quad, downscaled
     *  to at most [maxSide]. */
    fun cutSize(photo: Picture, corners: List<Pt>, maxSide: Int = 3000): Pair<Int, Int> {
        val p = corners.map { Pt(it.x * photo.width, it.y * photo.height) }
        val top = hypot(p[1].x - p[0].x, p[1].y - p[0].y)
        val bottom = hypot(p[2].x - p[3].x, p[2].y - p[3].y)
        val left = hypot(p[3].x - p[0].x, p[3].y - p[0].y)
        val right = hypot(p[2].x - p[1].x, p[2].y - p[1].y)
        // Opposite sides are averaged, so a perspective-shrunk edge and its longer partner share
        // the difference.
        var outW = (top + bottom) / 2
        var outH = (left + right) / 2
        // Example: top 2000, bottom 1800 gives 1900; left 3000, right 3200 gives 3100. Then s =
        // 3000/3100 ≈ 0.968, so the result is 1838×3000. Smaller quads keep s = 1.
        val s = min(1.0, maxSide / max(outW, outH))
        outW *= s; outH *= s
        // toInt truncates, and max(1, …) keeps both sides at least one pixel.
        return max(1, outW.toInt()) to max(1, outH.toInt())
    }

    /** Perspective-warp a unit-quad out of [photo]. */
    fun warp(photo: Picture, corners: List<Pt>, maxSide: Int = 3000): Picture {
        // Corners are scaled to full-photo pixels so the matrix maps straight into source pixel
        // coordinates.
        val p = corners.map { Pt(it.x * photo.width, it.y * photo.height) }
        val (targetW, targetH) = cutSize(photo, corners, maxSide)
        val m = Geometry.squareToQuad(p)
        // Point i of the destination pulls its colour FROM the source point;
        // the 3×3 matrix maps the unit square to the quad, so warping is the
        // plain forward mapping of the normalised destination coordinates.
        return Raster.remapped(photo, targetW, targetH) { x, y, at ->
            val u = x.toDouble() / max(1, targetW - 1)
            // u and v run from 0 to 1 inclusive, so the first and last pixels land exactly on the
            // corners. max(1, …) avoids dividing by zero for one-pixel outputs.
            val v = y.toDouble() / max(1, targetH - 1)
            // m is read row-major: rows 0..2 give x, 3..5 give y, and 6..8 give the projective
            // divisor d.
            val d = m[6] * u + m[7] * v + m[8]
            at[0] = ((m[0] * u + m[1] * v + m[2]) / d).toFloat()
            at[1] = ((m[3] * u + m[4] * v + m[5]) / d).toFloat()
        }
    }

    // ── uprighting ─────────────────────────────────────────────────────────

    /**
     * The text's lean in degrees (within −5..5), read from the ink's
     * projection profiles, or 0 when no lean is found. A lean above one degree
     * is only trusted when the upper and lower halves of the page each agree
     * with it within a degree; otherwise 0.
     */
    fun textAngle(page: Picture): Double {
        // The lean is measured on a copy fitted to 900, which keeps the per-angle point loops
        // bounded.
        val small = Raster.fitted(page, 900)
        val w = small.width
        val h = small.height
        val grey = Raster.greyBytes(small)
        val shadowed = Raster.boxMean(grey, w, h, 25)
        // Ink is any pixel more than 15 grey levels darker than its 25-pixel local mean, so broad
        // shading and uneven light are not counted.
        val inkFlat = ByteArray(w * h) { if ((grey[it].toInt() and 0xff) < shadowed[it] - 15f) 1 else 0 }
        val ink = Raster.closed(inkFlat, w, h, 25, 1)
        // Points are stored with x relative to the centre column, so each trial slant shears about
        // the vertical midline.
        val mxs = IntArray(w * h)
        val mys = IntArray(w * h)
        var n = 0
        var halfway = 0
        for (y in 0 until h) {
            // Points are collected row by row, so halfway is the count of ink points above the
            // middle row; it splits the arrays into upper and lower halves.
            if (y == h / 2) halfway = n
            for (x in 0 until w) {
                if (ink[y * w + x].toInt() != 0) {
                    mxs[n] = x - w / 2; mys[n] = y; n++
                }
            }
        }
        // With fewer than 200 ink points, such as a near-blank page, no lean is attempted.
        if (n < 200) return 0.0
        // One bin per sheared row. With |x| ≤ w/2 and tan 5° ≈ 0.087, row indices stay between
        // about 0.46w and h + 0.54w, inside h + w.
        val base = h + w
        val sums = IntArray(base)
        // The whole page needs 4 dense bins; each half needs only 3, since it holds about half the
        // lines.
        val whole = lean(sums, mys, mxs, w, base, 0, n, 4)
        // The halves are measured only for leans above one degree, the case the agreement check
        // guards.
        val top = if (whole != null && abs(whole) > 1.0) lean(sums, mys, mxs, w, base, 0, halfway, 3) else null
        val bottom = if (whole != null && abs(whole) > 1.0) lean(sums, mys, mxs, w, base, halfway, n, 3) else null
        val trusted = whole != null && (abs(whole) <= 1.0 ||
            (top != null && bottom != null && abs(top - whole) <= 1.0 && abs(bottom - whole) <= 1.0))
        // The message is formatted with Locale.ROOT so angles always print with a decimal point.
        // Nothing is sent when no callback is set.
        leanLog?.invoke("lean %s (upper half %s, lower half %s): %s".format(Locale.ROOT, whole, top, bottom, when {
            whole == null -> "none"; trusted -> "turned"; else -> "left as cut"
        }))
        // trusted implies whole is non-null, so the !! cannot throw here.
        return if (trusted) whole!! else 0.0
    }

    /**
     * Volatile makes a callback assigned on one thread visible to threads running textAngle.
     */
    @Volatile
    var leanLog: ((String) -> Unit)? = null

    /** The projection profile's sum of squared bin counts, and how many bins
     *  hold at least 0.35·w ink points, for one assumed slant of the ink. */
    private fun unevenness(
        sums: IntArray, from: Int, to: Int, ys: IntArray, xs: IntArray, w: Int, bins: Int, degrees: Double,
    ): Pair<Double, Int> {
        val tan = tan(Math.toRadians(degrees))
        // sums is one buffer reused across every trial angle, so it must be zeroed before each
        // count.
        java.util.Arrays.fill(sums, 0)
        for (i in from until to) {
            // A shear approximates the rotation. At the right slant, each text line's points
            // collapse into few bins.
            val row = (ys[i] - tan * xs[i] + w / 2.0).roundToInt().coerceIn(0, bins - 1)
            sums[row]++
        }
        var sumsq = 0.0
        var bandHeight = 0
        for (v in sums) {
            // Squaring rewards concentration. For example, 1000 points in 10 bins of 100 give
            // 100000, while the same points spread over 100 bins of 10 give 10000.
            sumsq += v.toDouble() * v
            // A bin counts as a text band when it holds at least 0.35·w points, for instance 315
            // points on a 900-wide page.
            if (v >= 0.35 * w) bandHeight++
        }
        return sumsq to bandHeight
    }

    /** One segment's lean: the angle (degrees) that SHARPENS the projection
     *  profile most, searched coarsely then finely, or null when the segment
     *  holds too few ink points, fewer than [needed] bins are dense enough to
     *  read as text lines, or the lean sits at the search's own limit. */
    private fun lean(
        sums: IntArray, mys: IntArray, mxs: IntArray, w: Int, bins: Int, from: Int, to: Int, needed: Int,
    ): Double? {
        // Fewer than 100 points in the segment give null before any scanning.
        if (to - from < 100) return null
        var bestAngle = 0.0
        var bestScore = -1.0
        var a = -5.0
        // The coarse scan tries 41 angles, −5..5 in 0.25 steps. The 5.0001 bound keeps the last
        // step despite floating-point drift.
        while (a <= 5.0001) {
            val (score, _) = unevenness(sums, from, to, mys, mxs, w, bins, a)
            // Strict > keeps the first of equal maxima, so ties resolve toward the more negative
            // angle.
            if (score > bestScore) { bestScore = score; bestAngle = a }
            a += 0.25
        }
        var refined = bestAngle
        a = bestAngle - 0.25
        // The fine scan steps 0.05 within ±0.25 of the coarse best. bestScore carries over, so
        // refined moves only on a strict improvement.
        while (a <= bestAngle + 0.2501) {
            val (score, _) = unevenness(sums, from, to, mys, mxs, w, bins, a)
            if (score > bestScore) { bestScore = score; refined = a }
            a += 0.05
        }
        val bandHeight = unevenness(sums, from, to, mys, mxs, w, bins, refined).second
        // A result at |refined| ≥ 4.95 sits at the scan's edge, where the true lean may lie beyond
        // the range, so it is rejected.
        if (bandHeight < needed || abs(refined) >= 4.95) return null
        return refined
    }

    /**
     * Rotate [page] by [degrees] about its centre, same size, the empty
     * corners filled with the border's median colour. Skips turns under
     * 0.05 degrees.
     */
    fun rotate(page: Picture, degrees: Double): Picture {
        // Tiny angles return the same Picture object rather than a resampled copy.
        if (abs(degrees) < 0.05) return page
        val w = page.width
        val h = page.height
        val cos = cos(Math.toRadians(degrees))
        val sin = sin(Math.toRadians(degrees))
        val cx = w / 2.0
        val cy = h / 2.0
        // The fill colour is sampled from the unrotated page, before any corner is emptied.
        val fill = marginColour(page)
        // Destination pixel pulls colour FROM the point rotated the other way.
        return Raster.remapped(page, w, h, fill) { x, y, at ->
            val dx = x - cx
            val dy = y - cy
            at[0] = (cx + dx * cos - dy * sin).toFloat()
            at[1] = (cy + dx * sin + dy * cos).toFloat()
        }
    }

    private fun marginColour(p: Picture): Int {
        val samples = mutableListOf<Int>()
        // The sampling stride scales with size. For example, a 2000×1500 page gives step 8, so
        // every eighth pixel along each edge is sampled.
        val step = max(1, (p.width + p.height) / 400)
        fun median(shift: Int): Int {
            // Each channel's median is taken on its own, so the result may not match any single
            // border pixel.
            val channel = samples.map { (it shr shift) and 0xff }.sorted()
            return channel[channel.size / 2]
        }
        for (x in 0 until p.width step step) {
            samples += p.px[x]
            samples += p.px[(p.height - 1) * p.width + x]
        }
        for (y in 0 until p.height step step) {
            samples += p.px[y * p.width]
            samples += p.px[y * p.width + p.width - 1]
        }
        // Only the three 8-bit channels are packed, so the top byte of the result is zero.
        return (median(16) shl 16) or (median(8) shl 8) or median(0)
    }

    /**
     * Scores and refines candidate quads from the photo's grey gradients and
     * blurred Lab colour.
     */
    private class Evidence(small: Picture) {
        val w = small.width
        val h = small.height
        /**
         * The Lab plane is interleaved, three floats per pixel, which is why step indexes by (y·w
         * + x)·3.
         */
        private val lab = Raster.blurred(Raster.lab(small), w, h, Raster.five, 3)

        // Gradients of the GRAYSCALE used for detection — gradient direction is
        // what locates an edge, colour being checked separately per sample.
        private val grey = Raster.blurred(Raster.plane(Raster.greyBytes(small), w, h), Raster.three).also {
            // Blurred grey values are clamped before the Sobel pass, as in candidates.
            for (i in it.v.indices) it.v[i] = Raster.clamp(it.v[i]).toFloat()
        }
        private val gradients = Raster.sobel(grey)
        private val gx = gradients.first
        private val gy = gradients.second

        /**
         * Accepts only x ≤ w−2 and y ≤ h−2, excluding the last row and column.
         */
        private fun inside(x: Int, y: Int) = x >= 0 && y >= 0 && x < w - 1 && y < h - 1

        /**
         * Only the gradient component along the side's normal counts, and its sign is dropped, so
         * light-to-dark and dark-to-light edges score alike.
         */
        private fun across(x: Int, y: Int, nx: Double, ny: Double) =
            abs(gx[y * w + x] * nx + gy[y * w + x] * ny)

        /**
         * Euclidean Lab distance between an inner and an outer pixel: the colour step across the
         * edge.
         */
        private fun step(ix: Int, iy: Int, ox: Int, oy: Int): Double {
            val i = (iy * w + ix) * 3
            val o = (oy * w + ox) * 3
            val dl = lab[i] - lab[o]
            val da = lab[i + 1] - lab[o + 1]
            val db = lab[i + 2] - lab[o + 2]
            return sqrt(dl * dl + da * da + db * db).toDouble()
        }

        fun onBorder(a: Pt, b: Pt): Boolean {
            // Example: on a 640-pixel-wide raster the margin is 9.6 px. Both ends must lie within
            // it on the same image edge.
            val margin = 0.015 * max(w, h)
            return a.x < margin && b.x < margin || a.y < margin && b.y < margin ||
                a.x > w - 1 - margin && b.x > w - 1 - margin || a.y > h - 1 - margin && b.y > h - 1 - margin
        }

        /** 0..1 for one side: fraction of its midsection with a confident edge,
         *  times its median colour step across the edge (scaled by 18 and
         *  capped at 1), times the CONTINUITY of the edge's position along the
         *  side. null when the side is unmeasurable. */
        fun side(a: Pt, b: Pt, cx: Double, cy: Double): Double? {
            val sx = b.x - a.x
            val sy = b.y - a.y
            val sLen = hypot(sx, sy)
            // Sides shorter than 8 px are too short to sample and count as unmeasurable.
            if (sLen < 8) return null
            // (nx, ny) is the unit normal of the side, turned a quarter from its direction.
            var nx = -sy / sLen
            var ny = sx / sLen
            // Outward = away from the quad's centre.
            if (((cx - (a.x + b.x) / 2) * nx + (cy - (a.y + b.y) / 2) * ny) > 0) { nx = -nx; ny = -ny }
            // The search band is 3.5% of the side length, at least 4 px; a 400-pixel side searches
            // ±14 px.
            val band = max(4, (0.035 * sLen).toInt())
            val n = 48
            var hits = 0
            var measured = 0
            val deltas = ArrayList<Double>(n)
            val u = arrayOfNulls<Int>(n)
            for (k in 0 until n) {
                // The 48 samples span t = 0.08..0.92, skipping the ends where neighbouring sides'
                // edges would interfere.
                val t = 0.08 + 0.84 * k / (n - 1)
                val px = a.x + sx * t
                val py = a.y + sy * t
                var best = 0.0
                // This sentinel stays set when no positive gradient was found in the band; such a
                // sample is skipped entirely.
                var at = Int.MIN_VALUE
                for (o in -band..band) {
                    val x = (px + nx * o).roundToInt()
                    val y = (py + ny * o).roundToInt()
                    if (!inside(x, y)) continue
                    val g = across(x, y, nx, ny)
                    if (g > best) { best = g; at = o }
                }
                if (at == Int.MIN_VALUE) continue
                // Only gradients above 60 count as hits and record their offset for the continuity
                // check.
                if (best > 60) { hits++; u[k] = at }
                // Colour is compared 5 px inward and outward of the strongest offset, whether or
                // not it was a hit.
                val ix = (px + nx * (at - 5)).roundToInt()
                val iy = (py + ny * (at - 5)).roundToInt()
                val ox = (px + nx * (at + 5)).roundToInt()
                val oy = (py + ny * (at + 5)).roundToInt()
                if (inside(ix, iy) && inside(ox, oy)) {
                    measured++
                    deltas += step(ix, iy, ox, oy)
                }
            }
            // Unless at least 24 of the 48 samples have both colour points inside the image, the
            // side is unmeasurable.
            if (measured < n / 2) return null
            deltas.sort()
            // The median colour step resists a few samples crossing text or shadows.
            val contrast = deltas[deltas.size / 2]
            var steps = 0
            var across = 0
            for (k in 1 until n) {
                // Continuity counts only adjacent pairs that are both hits. Offsets within 2 px of
                // each other count as staying in place.
                val p = u[k - 1] ?: continue
                val q = u[k] ?: continue
                steps++
                if (abs(p - q) <= 2) across++
            }
            // An edge is one LINE: most steps along the side keep it in place.
            val continuity = if (steps == 0) 0.0 else across.toDouble() / steps
            // Example: 40 hits of 48 is 0.833. A contrast of 27 caps at 1, and continuity 0.9 then
            // gives 0.75.
            return hits.toDouble() / n * min(1.0, contrast / 18.0) * continuity
        }

        /**
         * Combine the measured sides: their average, scaled by how even they
         * are, by the quad's share of the photo, and by 0.9 per side lying on
         * the photo's border or unmeasurable.
         */
        fun score(q: List<Pt>): Double {
            val photoArea = w.toDouble() * h
            val cx = q.sumOf { it.x } / 4
            val cy = q.sumOf { it.y } / 4
            val own = ArrayList<Double>()
            var border = 0
            for (i in 0 until 4) {
                val a = q[i]
                val b = q[(i + 1) % 4]
                // Sides along the photo's frame carry no evidence; they are penalised, not
                // measured.
                if (onBorder(a, b)) { border++; continue }
                val s = side(a, b, cx, cy)
                if (s == null) border++ else own += s
            }
            // cover ranges from 0.6 for a tiny quad to 1.0 for one filling the photo.
            val cover = 0.6 + 0.4 * (area(q) / photoArea) // modest preference, no threshold
            // Example: two border or unmeasurable sides give 0.81.
            val borderPenalty = 0.9.pow(border)
            return when {
                own.isEmpty() -> 0.0
                // One measurable side only: it counts only when strong and the
                // quad covers at least 40% of the photo, and then at a discount.
                own.size == 1 ->
                    if (own[0] >= 0.8 && area(q) / photoArea >= 0.4) own[0] * 0.7 * cover * borderPenalty else 0.0
                else -> {
                    val mean = own.average() // every judged side counts equally
                    // Example: sides 0.8, 0.8, 0.8, 0.2 give mean 0.65 and evenness sqrt(0.25) =
                    // 0.5. At half the photo's area (cover 0.8) the score is 0.26, so one weak
                    // side costs much.
                    mean * sqrt(own.min() / max(1e-6, own.max())) * cover * borderPenalty
                }
            }
        }

        /**
         * Move each corner to where its two refitted sides meet, or onto the
         * one refitted side, when that lands within 4% of the diagonal;
         * otherwise keep the presented corner. Results are clamped to the image.
         */
        fun refine(q: List<Pt>): List<Pt> {
            val cx = q.sumOf { it.x } / 4
            val cy = q.sumOf { it.y } / 4
            // fits[i] belongs to the side from corner i to corner i+1, so corner i lies between
            // fits[i−1] and fits[i].
            val fits = (0 until 4).map { i -> fitSide(q[i], q[(i + 1) % 4], cx, cy) }
            val diagonal = hypot(w.toDouble(), h.toDouble())
            return (0 until 4).map { i ->
                val p = q[i]
                val f0 = fits[(i + 3) % 4]
                val f1 = fits[i]
                val corner = when {
                    // meet returns null for near-parallel lines, and the presented corner is then
                    // kept.
                    f0 != null && f1 != null -> meet(f0, f1)
                    f0 != null || f1 != null -> {
                        val f = f0 ?: f1!!
                        // Projects the corner onto the fitted line through (f[2], f[3]) along
                        // (f[0], f[1]).
                        val tt = (p.x - f[2]) * f[0] + (p.y - f[3]) * f[1]
                        Pt(f[2] + f[0] * tt, f[3] + f[1] * tt)
                    }
                    else -> null
                }
                // Example: a 640×480 raster has an 800 px diagonal, so corners may move at most 32
                // px.
                val c = if (corner != null && hypot(corner.x - p.x, corner.y - p.y) < 0.04 * diagonal) corner else p
                Pt(c.x.coerceIn(0.0, w - 1.0), c.y.coerceIn(0.0, h - 1.0))
            }
        }

        /** One side's measured line (ux, uy, x, y) or null to keep the presented. */
        private fun fitSide(a: Pt, b: Pt, cx: Double, cy: Double): DoubleArray? {
            // Border sides were never measured by score, and they keep their presented line here
            // too.
            if (onBorder(a, b)) return null
            val sx = b.x - a.x
            val sy = b.y - a.y
            val sLen = hypot(sx, sy)
            if (sLen < 8) return null
            // The normal is not flipped toward the outside here because the search runs
            // symmetrically over ±6 px.
            val nx = -sy / sLen
            val ny = sx / sLen
            var pts = ArrayList<Pt>()
            // The 64 samples span 10%..90% of the side.
            val n = 64
            for (k in 0 until n) {
                val t = 0.10 + 0.80 * k / (n - 1)
                val px = a.x + sx * t
                val py = a.y + sy * t
                var best = 0.0
                var at = Double.NaN
                // Offsets step in half pixels over 25 positions. Rounding can hit the same pixel
                // twice, and strict > then keeps the first.
                var o = -6.0
                while (o <= 6.0) {
                    val x = (px + nx * o).roundToInt()
                    val y = (py + ny * o).roundToInt()
                    if (inside(x, y)) {
                        val g = across(x, y, nx, ny)
                        if (g > best) { best = g; at = o }
                    }
                    o += 0.5
                }
                // The edge point sits at the sub-pixel offset along the normal, and only gradients
                // above 60 qualify.
                if (!at.isNaN() && best > 60) pts += Pt(px + nx * at, py + ny * at)
            }
            // Fewer than 16 edge points give null, and the side keeps its presented line.
            if (pts.size < 16) return null
            // Two trims of the farthest quarter of the points (limit at least
            // 1.5 px), each kept only if 12 or more points remain.
            repeat(2) {
                val fit = Contours.line(pts)
                val d = pts.map { kotlin.math.abs((it.x - fit[2]) * fit[1] - (it.y - fit[3]) * fit[0]) }
                // The cutoff is the 75th-percentile distance, at least 1.5 px. Only points
                // strictly below it are kept, dropping outliers such as text strokes.
                val cutoff = max(1.5, d.sorted()[d.size * 3 / 4])
                val kept = pts.filterIndexed { i, _ -> d[i] < cutoff }
                // A trim leaving fewer than 12 points is discarded, and the previous set stays.
                if (kept.size >= 12) pts = ArrayList(kept)
            }
            return Contours.line(pts)
        }

        private fun meet(l1: DoubleArray, l2: DoubleArray): Pt? {
            // Solves p1 + t·u1 = p2 + s·u2 for t by Cramer's rule. A near-zero determinant means
            // parallel lines and gives null.
            val d = l1[0] * (-l2[1]) - (-l2[0]) * l1[1]
            if (kotlin.math.abs(d) < 1e-6) return null
            val t = ((l2[2] - l1[2]) * (-l2[1]) - (-l2[0]) * (l2[3] - l1[3])) / d
            return Pt(l1[2] + l1[0] * t, l1[3] + l1[1] * t)
        }
    }
}
