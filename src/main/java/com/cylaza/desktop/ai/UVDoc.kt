/*
 * Flattens a photographed sheet: flatten crops the photo around the given corners, regress runs
 * the network on that crop, and gridOf turns its output into a 45 x 31 grid of photo positions.
 * plausible and the corner-offset tests reject grids that don't fit the sheet. aligned then moves
 * the grid's corners onto the chosen outline. bend decides whether the page is bent enough to
 * resample, and outputSize and unwarp produce the page. Calls must follow that order, because each
 * step consumes the grid the previous one returned.
 */
package com.cylaza.desktop.ai

import com.cylaza.desktop.imaging.Geometry
import com.cylaza.desktop.imaging.PageDetector
import com.cylaza.desktop.imaging.Picture
import com.cylaza.desktop.imaging.Pt
import com.cylaza.desktop.imaging.Raster
import kotlin.math.hypot
import kotlin.math.max

/**
 * Dewarping by the UVDoc network. It regresses, from one photograph, a 45 x 31 control grid of
 * image positions, and the page is rebuilt by bilinear lookup through that grid.
 */
object UVDoc {
    const val NAME = "UVDoc"

    /** Model input size and control grid shape. */
    private const val W = 488
    private const val H = 712
    const val ROWS = 45
    const val COLUMNS = 31

    /** Below this bend, relative to the page size, the page is treated as flat. */
    private const val NETWORK_ERROR = 0.012

    /**
     * flatten returns null at once when this is false, so callers fall back without any inference.
     */
    val available: Boolean get() = Engines.has(NAME)

    /** The page, the sheet's corners in normalised coordinates, or null when the network can't be used. */
    fun flatten(photo: Picture, sheet: List<Pt>, maxSide: Int = 3000): Result? {
        if (!available) return null
        val w = photo.width.toDouble()
        val h = photo.height.toDouble()
        // Sheet corners arrive normalised and are scaled to pixels here. They are taken in the
        // order TL, TR, BR, BL, since they are zipped with Grid.corners and indices 0–2 and 1–3
        // are treated as diagonals.
        var quad: List<Pt> = sheet.map { Pt(it.x * w, it.y * h) }

        // The network is run on a crop around the sheet, padded by a fraction of its extent.
        val pad = 0.08 * maxOf(
            quad.maxOf { it.x } - quad.minOf { it.x },
            quad.maxOf { it.y } - quad.minOf { it.y },
        )
        // The crop is clamped to the photo; for example a sheet spanning 1000 px wide gets an 80
        // px pad on each side before clamping.
        val left = maxOf(0.0, quad.minOf { it.x } - pad).toInt()
        val top = maxOf(0.0, quad.minOf { it.y } - pad).toInt()
        val right = minOf(w, quad.maxOf { it.x } + pad).toInt()
        val bottom = minOf(h, quad.maxOf { it.y } + pad).toInt()
        val cw = right - left
        val ch = bottom - top
        if (cw < 16 || ch < 16) return null
        var grid = regress(photo, left, top, cw, ch) ?: return null
        if (!plausible(grid, w, h)) return null
        var boundary = sheet

        // Distance of each network corner from the sheet corner, relative to the sheet's diagonal.
        val spread = (hypot(quad[2].x - quad[0].x, quad[2].y - quad[0].y) +
                hypot(quad[3].x - quad[1].x, quad[3].y - quad[1].y)) / 2
        val offset = grid.corners().zip(quad).map {
            hypot(it.first.x - it.second.x, it.first.y - it.second.y) / spread
        }
        // All four network corners lie within 6% of the diagonal of the sheet's corners, e.g.
        // within 120 px for a 2000 px diagonal.
        if (offset.all { it <= 0.06 }) {
            val predicted = grid.corners().map { Pt(it.x / w, it.y / h) }
            // The network's own outline replaces the sheet only when the image evidence clearly favours it.
            val n = PageDetector.evidence(photo, listOf(sheet, predicted))
            // The predicted outline is taken only when its evidence score exceeds the sheet's by
            // more than 10%.
            if (n[1] > 1.10 * n[0]) {
                boundary = predicted
                quad = grid.corners()
            }
            // The grid is moved so that its corners land exactly on the chosen outline, keeping
            // the network's interior bending.
            grid = aligned(grid, quad) ?: return null
        } else if (!(offset.sorted()[2] <= 0.02) || !(offset.max() <= 0.15)) {
            return null
        }

        // A page that is barely bent keeps only its corners.
        val output = if (bend(grid) <= NETWORK_ERROR) {
            null
        } else {
            val (ow, oh) = outputSize(grid, maxSide)
            unwarp(photo, grid, ow, oh)
        }
        return Result(output, boundary)
    }

    /** One inference over the crop; the grid comes back in photo pixels. */
    private fun regress(photo: Picture, left: Int, top: Int, width: Int, height: Int): Grid? {
        // The crop is resampled at the model's input size.
        val small = Raster.remapped(photo, W, H, null, true) { dx, dy, p ->
            p[0] = left + ((dx + 0.5f) * width / W - 0.5f).coerceIn(0f, width - 1f)
            p[1] = top + ((dy + 0.5f) * height / H - 0.5f).coerceIn(0f, height - 1f)
        }
        val plane = W * H
        val input = FloatArray(3 * plane)
        for (i in 0 until plane) {
            val s = small.px[i]
            // Packed pixels are split into separate R, G and B planes scaled to 0..1, the planar
            // layout declared by the shape below.
            input[i] = ((s shr 16) and 0xFF) / 255f
            input[plane + i] = ((s shr 8) and 0xFF) / 255f
            input[2 * plane + i] = (s and 0xFF) / 255f
        }
        val shape = longArrayOf(1L, 3L, H.toLong(), W.toLong())
        val output = Engines.run(NAME, input, shape) ?: return null
        return gridOf(output, left, top, width, height)
    }

    class Grid(val x: DoubleArray, val y: DoubleArray) {
        /** TL, TR, BR, BL. */
        fun corners() = listOf(0, 30, 1394, 1364).map { Pt(x[it], y[it]) }
    }

    class Result(val page: Picture?, val corners: List<Pt>)

    /** The control grid mapped from the output's `[-1, 1]` into photo pixels of the crop. */
    internal fun gridOf(out: FloatArray, left: Int, top: Int, width: Int, height: Int): Grid? {
        /**
         * Expects 2790 values, all x coordinates first and then all y. A single non-finite value
         * rejects the whole grid.
         */
        if (out.size != 2 * ROWS * COLUMNS) return null
        val n = ROWS * COLUMNS
        val gx = DoubleArray(n)
        val gy = DoubleArray(n)
        for (i in 0 until n) {
            val nx = out[i].toDouble()
            val ny = out[n + i].toDouble()
            if (!nx.isFinite()) return null
            if (!ny.isFinite()) return null
            // -1 maps to left and 1 to left + width - 1; with width 1001, nx = 0 gives left + 500.
            gx[i] = left + (nx + 1) / 2 * (width - 1)
            gy[i] = top + (ny + 1) / 2 * (height - 1)
        }
        return Grid(gx, gy)
    }

    /** Samples the photo through the grid, interpolated bilinearly between control points. */
    internal fun unwarp(photo: Picture, grid: Grid, width: Int, height: Int): Picture {
        // For width 301, x = 150 gives 15.0, so column 15 with blend 0. x = 300 gives 30, clamped
        // to cell 29 with blend 1, so the last pixel reads control column 30. maxOf(1, …) prevents
        // division by zero when the width is 1.
        val columns = IntArray(width) { x -> (x.toDouble() / maxOf(1, width - 1) * (COLUMNS - 1)).toInt().coerceAtMost(COLUMNS - 2) }
        val blend = FloatArray(width) { x -> (x.toDouble() / maxOf(1, width - 1) * (COLUMNS - 1) - columns[x]).toFloat() }

        // Each output row interpolated vertically once, per grid column.
        val fx = FloatArray(height * COLUMNS)
        val fy = FloatArray(height * COLUMNS)
        for (y in 0 until height) {
            val vf = y.toDouble() / maxOf(1, height - 1) * (ROWS - 1)
            val row = vf.toInt().coerceAtMost(ROWS - 2)
            val beta = vf - row
            for (c in 0 until COLUMNS) {
                val a = row * COLUMNS + c
                val b = a + COLUMNS
                fx[y * COLUMNS + c] = (grid.x[a] * (1 - beta) + grid.x[b] * beta).toFloat()
                fy[y * COLUMNS + c] = (grid.y[a] * (1 - beta) + grid.y[b] * beta).toFloat()
            }
        }
        return Raster.remapped(photo, width, height, null, true) { x, y, p ->
            val o = y * COLUMNS + columns[x]
            val bt = blend[x]
            p[0] = fx[o] + (fx[o + 1] - fx[o]) * bt
            p[1] = fy[o] + (fy[o + 1] - fy[o]) * bt
        }
    }

    /** The grid carried by the homography that moves its own corners onto the target's. */
    private fun aligned(grid: Grid, target: List<Pt>): Grid? {
        // Grid points go through the inverse of their own corner homography into the unit square
        // and then out onto the target. A singular corner quad makes flatten return null.
        val fromOut = Geometry.squareToQuad(grid.corners())
        val invert = Geometry.invert(fromOut) ?: return null
        val toTarget = Geometry.squareToQuad(target)
        val n = grid.x.size
        val x = DoubleArray(n)
        val y = DoubleArray(n)
        for (k in 0 until n) {
            val s = Geometry.apply(invert, grid.x[k], grid.y[k])
            val t = Geometry.apply(toTarget, s.x, s.y)
            x[k] = t.x
            y[k] = t.y
        }
        return Grid(x, y)
    }

    /**
     * The greatest distance of the grid from the homography through its own four corners,
     * relative to the larger of the page's arc lengths.
     */
    internal fun bend(grid: Grid): Double {
        // Each control point is compared with where the homography of the corners alone would put
        // it. For example, a worst deviation of 12 px on a 1000 px arc gives exactly 0.012, which
        // still counts as flat.
        val planar = Geometry.squareToQuad(grid.corners())
        var worst = 0.0
        for (row in 0 until ROWS) for (c in 0 until COLUMNS) {
            val expected = Geometry.apply(planar, c.toDouble() / (COLUMNS - 1), row.toDouble() / (ROWS - 1))
            val i = row * COLUMNS + c
            worst = maxOf(worst, hypot(grid.x[i] - expected.x, grid.y[i] - expected.y))
        }
        val (width, height) = arcLengths(grid)
        return worst / maxOf(1.0, width, height)
    }

    /** Mean length of the top and bottom edges, and of the left and right edges. */
    private fun arcLengths(grid: Grid) =
        (length(grid, (0 until COLUMNS).toList()) +
                length(grid, (0 until COLUMNS).map { (ROWS - 1) * COLUMNS + it })) / 2 to
                (length(grid, (0 until ROWS).map { it * COLUMNS }) +
                        length(grid, (0 until ROWS).map { it * COLUMNS + COLUMNS - 1 })) / 2

    /** The page sized from the grid's arc lengths, scaled down to fit [maxSide]. */
    private fun outputSize(grid: Grid, maxSide: Int): Pair<Int, Int> {
        val (width, height) = arcLengths(grid)
        // Arcs of 4000 × 6000 with maxSide 3000 give scale 0.5 and a page of 2000 × 3000. Pages
        // are never enlarged, and each side is at least 64.
        val scale = minOf(1.0, maxSide / maxOf(width, height))
        return max(64, (width * scale).toInt()) to max(64, (height * scale).toInt())
    }

    /**
     * At least 1255 of the 1395 points must lie within a 5% margin of the photo, and both arcs
     * must span at least a tenth of it.
     */
    private fun plausible(grid: Grid, w: Double, h: Double): Boolean {
        val inside = grid.x.indices.count { i ->
            grid.x[i] in -0.05 * w..1.05 * w && grid.y[i] in -0.05 * h..1.05 * h
        }
        if (inside < grid.x.size * 9 / 10) return false

        val (arcX, arcY) = arcLengths(grid)
        if (arcX < 0.1 * w || arcY < 0.1 * h) return false
        // Every cell must keep its orientation; a folded or transposed grid fails here.
        for (row in 0 until ROWS - 1) for (c in 0 until COLUMNS - 1) {
            val i = row * COLUMNS + c
            val cross = (grid.x[i + 1] - grid.x[i]) * (grid.y[i + COLUMNS] - grid.y[i]) -
                    (grid.y[i + 1] - grid.y[i]) * (grid.x[i + COLUMNS] - grid.x[i])
            if (cross <= 0) return false
        }
        return true
    }

    /**
     * Sums the segment lengths along the given index order; fewer than two indices give 0.
     */
    private fun length(grid: Grid, indices: List<Int>): Double {
        var d = 0.0
        for ((a, b) in indices.zipWithNext()) d += hypot(grid.x[b] - grid.x[a], grid.y[b] - grid.y[a])
        return d
    }
}
