/*
 * Turns a byte-per-pixel binary image into outlines in pixel coordinates, then measures or reduces
 * them. outlines first runs label to build an id image and one box per component, then hands each
 * large-enough component's id and seed to trace, once for the foreground and once for interior
 * holes. The point lists it returns feed area, perimeter, hull, simplified, isConvex and line.
 * Those functions don't depend on the labelling, and all but hull and line treat a list as a
 * closed polygon that wraps from its last point back to its first.
 */
package com.cylaza.desktop.imaging

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Dependency-free outline tracing, polygon simplification and line fitting on byte-per-pixel
 * binary images.
 */
internal object Contours {

    /**
     * Outlines of every foreground component (8-connected, nonzero bytes) in [binary], a
     * byte-per-pixel image, and of every background hole (4-connected, zero bytes) that doesn't touch
     * the image border. Components whose bounding-box area is below [leastArea] are skipped without
     * being traced.
     */
    fun outlines(binary: ByteArray, w: Int, h: Int, leastArea: Double): List<List<Pt>> {
        val out = mutableListOf<List<Pt>>()

        // Label ids are 1-based, so box index i belongs to id i + 1. Each box's seed is the
        // component's first pixel in raster order, which trace needs as its start.
        val (blobLabels, blobBoxes) = label(w, h, eightConnected = true) { binary[it] != 0.toByte() }
        blobBoxes.forEachIndexed { i, box ->
            if (box.area >= leastArea) out += trace(blobLabels, w, h, i + 1, box.startX, box.startY)
        }
        // Holes use 4-connectivity so that two zero pixels touching only at a corner stay apart,
        // the counterpart of the 8-connected foreground. Background that touches the border is
        // outside space rather than a hole, so onEdge boxes are dropped.
        val (holeLabels, holeBoxes) = label(w, h, eightConnected = false) { binary[it] == 0.toByte() }
        holeBoxes.forEachIndexed { i, box ->
            if (!box.onEdge && box.area >= leastArea) out += trace(holeLabels, w, h, i + 1, box.startX, box.startY)
        }
        return out
    }

    /**
     * Holds the seed pixel and a running bounding box of one component, which label widens as
     * pixels are popped. area counts the pixels of the box, not of the component, so a one-pixel
     * blob gives 1.0 and a diagonal line from (0,0) to (9,9) gives 100.0.
     */
    private class Box(val startX: Int, val startY: Int) {
        var minX = startX; var maxX = startX
        var minY = startY; var maxY = startY
        var onEdge = false
        val area: Double get() = (maxX - minX + 1).toDouble() * (maxY - minY + 1)
    }

    /**
     * Raster-order flood fill, labelling components matching [match]. Returns the label image (0 =
     * background) and each component's seed point (its first encountered pixel) and bounding box.
     */
    private fun label(w: Int, h: Int, eightConnected: Boolean, match: (Int) -> Boolean): Pair<IntArray, List<Box>> {
        val labels = IntArray(w * h)
        val boxes = mutableListOf<Box>()
        // A pixel is labelled when it is pushed, so it enters the stack at most once and w * h
        // slots always suffice.
        val stack = IntArray(w * h)
        for (s in 0 until w * h) {
            if (labels[s] != 0 || !match(s)) continue
            val box = Box(s % w, s / w)
            boxes += box
            // Read after the add, so the first component gets id 1 and 0 stays free to mean
            // unlabelled.
            val id = boxes.size
            var top = 0
            stack[top++] = s; labels[s] = id
            while (top > 0) {
                val idx = stack[--top]
                val x = idx % w; val y = idx / w
                if (x < box.minX) box.minX = x
                if (x > box.maxX) box.maxX = x
                if (y < box.minY) box.minY = y
                if (y > box.maxY) box.maxY = y
                // Any pixel on the outer row or column marks the whole component as touching the
                // border.
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) box.onEdge = true
                // Step 2 visits only the even directions 0, 2, 4 and 6 (east, south, west, north),
                // while step 1 adds the diagonals.
                val step = if (eightConnected) 1 else 2
                var d = 0
                while (d < 8) {
                    val nx = x + DX[d]; val ny = y + DY[d]
                    if (nx in 0 until w && ny in 0 until h) {
                        val n = ny * w + nx
                        if (labels[n] == 0 && match(n)) { labels[n] = id; stack[top++] = n }
                    }
                    d += step
                }
            }
        }
        return labels to boxes
    }

    /**
     * Eight neighbour offsets in clockwise order on screen, where y grows downward, starting east:
     * index 0 is east, 2 south, 4 west and 6 north, and the odd indices are the diagonals.
     */
    private val DX = intArrayOf(1, 1, 0, -1, -1, -1, 0, 1)
    private val DY = intArrayOf(0, 1, 1, 1, 0, -1, -1, -1)

    /** Rim of component [id] by neighbour following, starting at the seed. */
    private fun trace(labels: IntArray, w: Int, h: Int, id: Int, startX: Int, startY: Int): List<Pt> {
        val out = mutableListOf<Pt>()
        var cx = startX; var cy = startY
        var back = 4  // the west neighbour, which raster order keeps outside the component
        var firstMove = -1
        // Caps the walk so a rim never grows past 2 * w * h + 1 points, even if the stop test is
        // never met.
        val maxSteps = 2 * w * h
        while (out.size <= maxSteps) {
            out += Pt(cx.toDouble(), cy.toDouble())
            var found = -1
            var dist = 1
            // Sweeps clockwise, starting one step past the backtrack direction. dist 8 reaches the
            // backtrack pixel itself, so at a dead end the walk turns back.
            while (dist < 9) {
                val d = (back + dist) % 8
                val nx = cx + DX[d]; val ny = cy + DY[d]
                if (nx in 0 until w && ny in 0 until h && labels[ny * w + nx] == id) { found = d; break }
                dist++
            }
            // Only an isolated single pixel has no labelled neighbour, and it gives a one-point
            // rim.
            if (found < 0) break
            // Stops on the second departure from the seed in the same direction as the first, not
            // on the first return. A rim that passes through the seed twice is therefore still
            // walked completely. The repeated seed point is then removed, so the start is not
            // listed again at the end.
            if (cx == startX && cy == startY) {
                if (firstMove < 0) firstMove = found
                else if (found == firstMove) { out.removeAt(out.size - 1); break }
            }
            // The direction checked just before found was not in the component, so that pixel
            // becomes the next backtrack. It is 8-adjacent to the new position because neighbours
            // in consecutive directions touch, so first always finds it. Example: if found is 0
            // (east), prev is 7 at (cx+1, cy-1), and after the move that pixel sits at offset (0,
            // -1), which is direction 6.
            val prev = (found + 7) % 8
            val bx = cx + DX[prev]; val by = cy + DY[prev]
            cx += DX[found]; cy += DY[found]
            back = (0 until 8).first { DX[it] == bx - cx && DY[it] == by - cy }
        }
        return out
    }

    /** Shoelace area of a traced rim (in the rim's own coordinate space). */
    fun area(points: List<Pt>): Double {
        var a = 0.0
        for (i in points.indices) {
            val p = points[i]; val q = points[(i + 1) % points.size]
            a += p.x * q.y - q.x * p.y
        }
        // abs makes the result independent of winding. The vertices are pixel centres, so the rim
        // of a filled 3x3 square gives 4.0 rather than 9, and a one-pixel rim gives 0.
        return abs(a) / 2.0
    }

    /** Total perimeter of a traced rim (in the rim's own coordinate space). */
    fun perimeter(points: List<Pt>): Double {
        var p = 0.0
        for (i in points.indices) {
            val a = points[i]; val b = points[(i + 1) % points.size]
            // Includes the closing edge back to the first point, and each diagonal step adds
            // sqrt(2).
            p += hypot(b.x - a.x, b.y - a.y)
        }
        return p
    }

    /** Convex hull (Andrew's monotone chain), counter-clockwise in standard axes. */
    fun hull(points: List<Pt>): List<Pt> {
        // Removing duplicates prevents zero-length edges, and sorting by x then y gives both
        // chains their left-to-right sweep.
        val pts = points.distinct().sortedWith(compareBy({ it.x }, { it.y }))
        if (pts.size < 3) return pts
        fun cross(o: Pt, a: Pt, b: Pt) = (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)
        val lower = mutableListOf<Pt>()
        for (p in pts) {
            // A cross product that is not positive means the path does not turn left, so collinear
            // points are popped too and never appear as hull vertices.
            while (lower.size >= 2 && cross(lower[lower.size - 2], lower[lower.size - 1], p) <= 0) lower.removeAt(lower.size - 1)
            lower += p
        }
        val upper = mutableListOf<Pt>()
        for (p in pts.asReversed()) {
            while (upper.size >= 2 && cross(upper[upper.size - 2], upper[upper.size - 1], p) <= 0) upper.removeAt(upper.size - 1)
            upper += p
        }
        // Each chain ends where the other starts, so dropping the last point of both keeps the two
        // extreme points from appearing twice.
        return lower.dropLast(1) + upper.dropLast(1)
    }

    /** Iterative farthest-pair Douglas–Peucker simplification (no recursion, so safe on large rims). */
    fun simplified(points: List<Pt>, epsilon: Double): List<Pt> {
        val n = points.size
        if (n < 3) return points
        // Seed the two anchors: start anywhere and jump to the farthest point three times, which lands on the hull.
        var a = 0
        repeat(3) {
            var far = a; var dist = -1.0
            for (i in 0 until n) {
                val d = hypot(points[i].x - points[a].x, points[i].y - points[a].y)
                if (d > dist) { dist = d; far = i }
            }
            a = far
        }
        // b is the point farthest from a, which makes a-to-b a long chord across the rim.
        var far = a; var dist = -1.0
        for (i in 0 until n) {
            val d = hypot(points[i].x - points[a].x, points[i].y - points[a].y)
            if (d > dist) { dist = d; far = i }
        }
        val b = far
        val keep = BooleanArray(n)
        keep[a] = true; keep[b] = true
        val stack = ArrayDeque<Pair<Int, Int>>()
        // Each range is an index pair with i < j. When the arc wraps past the end of the list, j
        // gets n added and points are read modulo n. With n = 10, a = 7 and b = 2, the stack gets
        // (7, 12), covering indices 7, 8, 9, 0, 1, 2, and (2, 7).
        stack.add(if (a < b) a to b else a to b + n)
        stack.add(if (b < a) b to a else b to a + n)
        fun distanceToChord(i: Int, from: Pt, to: Pt): Double {
            val dx = to.x - from.x; val dy = to.y - from.y
            val len = hypot(dx, dy)
            val p = points[i % n]
            // A zero-length chord falls back to the distance from its endpoint.
            if (len < 1e-9) return hypot(p.x - from.x, p.y - from.y)
            return abs((p.x - from.x) * dy - (p.y - from.y) * dx) / len
        }
        while (stack.isNotEmpty()) {
            val (i, j) = stack.removeLast()
            // Adjacent anchors leave no point between them to test.
            if (j - i < 2) continue
            var best = -1; var bestDist = 0.0
            for (k in i + 1 until j) {
                val d = distanceToChord(k, points[i % n], points[j % n])
                if (d > bestDist) { bestDist = d; best = k }
            }
            // The farthest point is kept only if it lies more than epsilon off the chord, and the
            // arc is then split there. Otherwise every interior point of the arc is dropped.
            if (best >= 0 && bestDist > epsilon) {
                keep[best % n] = true
                stack.add(i to best); stack.add(best to j)
            }
        }
        // Points are collected in original index order, so the output keeps the input's direction
        // and starts at the lowest kept index, not at a.
        var kept = (0 until n).filter { keep[it] }.map { points[it] }
        // Cheap collinear-vertex strip.
        fun lineDist(before: Pt, later: Pt, p: Pt): Double {
            val dx = later.x - before.x; val dy = later.y - before.y
            val len = hypot(dx, dy)
            // When a vertex's two neighbours coincide, the vertex is a spike and counts as lying
            // on the line, so it is removed.
            return if (len < 1e-9) 0.0 else abs((p.x - before.x) * dy - (p.y - before.y) * dx) / len
        }
        var changed = true
        // Removes one vertex per pass and rescans from the start. It stops once no vertex lies
        // within epsilon of the line through its neighbours, or once only three vertices remain.
        while (changed && kept.size > 3) {
            changed = false
            for (i in kept.indices) {
                val before = kept[(i + kept.size - 1) % kept.size]
                val later = kept[(i + 1) % kept.size]
                if (lineDist(before, later, kept[i]) <= epsilon) { kept = kept.filterIndexed { idx, _ -> idx != i }; changed = true; break }
            }
        }
        return kept
    }

    /**
     * True when every consecutive triple of [q] turns the same way; nearly collinear triples are
     * ignored.
     */
    fun isConvex(q: List<Pt>): Boolean {
        var sign = 0
        for (i in q.indices) {
            val a = q[i]; val b = q[(i + 1) % q.size]; val c = q[(i + 2) % q.size]
            // The z-component of the cross product of edge a-b and edge b-c, whose sign gives the
            // turn direction.
            val c1 = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)
            if (abs(c1) < 1e-9) continue
            val s = if (c1 > 0) 1 else -1
            // The first clear turn fixes the sign, so an empty or fully collinear list counts as
            // convex.
            if (sign == 0) sign = s else if (s != sign) return false
        }
        return true
    }

    /**
     * Fits a robust total-least-squares line to [points], returned as `[dx, dy, px, py]` — a unit
     * direction vector and a point on the line — at the caller's scale. Iteratively reweighted with a
     * Huber-style weight (full weight within a distance of 1.345 from the fit, `1.345 / d` beyond it),
     * so outliers pull less on the fit.
     */
    fun line(points: List<Pt>): DoubleArray {
        val weights = DoubleArray(points.size) { 1.0 }
        var px = 0.0; var py = 0.0
        var dx = 1.0; var dy = 0.0
        // Runs a fixed 20 rounds with no convergence test. The first round, with all weights at 1,
        // is a plain total-least-squares fit.
        repeat(20) {
            var sw = 0.0; px = 0.0; py = 0.0
            for (i in points.indices) { sw += weights[i]; px += weights[i] * points[i].x; py += weights[i] * points[i].y }
            // max keeps an empty input from dividing by zero, and such an input returns [1, 0, 0,
            // 0].
            px /= max(sw, 1e-12); py /= max(sw, 1e-12)
            var sxx = 0.0; var sxy = 0.0; var syy = 0.0
            for (i in points.indices) {
                val x = points[i].x - px; val y = points[i].y - py
                sxx += weights[i] * x * x; sxy += weights[i] * x * y; syy += weights[i] * y * y
            }
            // The angle of the major axis of the weighted covariance, the direction that minimises
            // the weighted squared perpendicular distances. For (0,0), (1,1), (2,2) all three sums
            // are 2, so theta = 0.5 * atan2(4, 0) = pi/4.
            val theta = 0.5 * atan2(2 * sxy, sxx - syy)
            dx = cos(theta); dy = sin(theta)
            for (i in points.indices) {
                // Perpendicular distance from the line through the weighted centroid, computed as
                // the cross product with the unit direction.
                val d = abs((points[i].x - px) * dy - (points[i].y - py) * dx)
                weights[i] = if (d <= 1.345) 1.0 else 1.345 / d  // Huber: full weight near the line, decaying beyond
            }
        }
        val len = sqrt(dx * dx + dy * dy)
        return doubleArrayOf(dx / len, dy / len, px, py)
    }
}
