/*
 * Builds, applies and inverts 3x3 projective transforms stored as row-major nine-element arrays,
 * with the last three entries forming the projective row. squareToQuad maps unit-square
 * coordinates onto a quadrilateral, and apply runs a point through any such matrix. invert gives
 * the matrix for the opposite direction, so a point in the quad can be taken back to square
 * coordinates.
 */
package com.cylaza.desktop.imaging

import kotlin.math.abs

/**
 * Helpers for 3x3 projective (homography) transforms, stored row-major.
 */
internal object Geometry {
    /** Homography mapping the unit square `(0,0),(1,0),(1,1),(0,1)` (TL,TR,BR,BL) onto [q]. Closed
     *  form (Heckbert), no linear solve. Row-major 3x3. */
    fun squareToQuad(q: List<Pt>): DoubleArray {
        val (x0, y0) = q[0]; val (x1, y1) = q[1]; val (x2, y2) = q[2]; val (x3, y3) = q[3]
        val sx = x0 - x1 + x2 - x3; val sy = y0 - y1 + y2 - y3
        var g = 0.0; var h = 0.0
        // sx and sy are both zero when the quad is a parallelogram. g and h then stay 0 and the
        // map is affine: for example, (0,0), (2,0), (3,1), (1,1) gives the rows [2, 1, 0], [0, 1,
        // 0], [0, 0, 1].
        if (abs(sx) > 1e-12 || abs(sy) > 1e-12) {
            val dx1 = x1 - x2; val dx2 = x3 - x2; val dy1 = y1 - y2; val dy2 = y3 - y2
            val den = dx1 * dy2 - dx2 * dy1
            if (abs(den) > 1e-12) { g = (sx * dy2 - dx2 * sy) / den; h = (dx1 * sy - sx * dy1) / den }
        }
        return doubleArrayOf(
            x1 - x0 + g * x1, x3 - x0 + h * x3, x0,
            y1 - y0 + g * y1, y3 - y0 + h * y3, y0,
            g, h, 1.0,
        )
    }

    /** Applies a 3x3 row-major matrix to a point, dividing through by the projective `w`. */
    fun apply(m: DoubleArray, x: Double, y: Double): Pt {
        val w = m[6] * x + m[7] * y + m[8]
        return Pt((m[0] * x + m[1] * y + m[2]) / w, (m[3] * x + m[4] * y + m[5]) / w)
    }

    /** Inverts a 3x3 row-major matrix, or null when singular. */
    fun invert(m: DoubleArray): DoubleArray? {
        // Cofactors of the first row, used both for the determinant and as the first column of the
        // inverse.
        val c00 = m[4] * m[8] - m[5] * m[7]; val c01 = m[5] * m[6] - m[3] * m[8]; val c02 = m[3] * m[7] - m[4] * m[6]
        val det = m[0] * c00 + m[1] * c01 + m[2] * c02
        if (abs(det) < 1e-12) return null
        // The adjugate, or transposed cofactor matrix, so each row lists the cofactors taken down
        // one column of m.
        val r = doubleArrayOf(
            c00, m[2] * m[7] - m[1] * m[8], m[1] * m[5] - m[2] * m[4],
            c01, m[0] * m[8] - m[2] * m[6], m[2] * m[3] - m[0] * m[5],
            c02, m[1] * m[6] - m[0] * m[7], m[0] * m[4] - m[1] * m[3],
        )
        return DoubleArray(9) { r[it] / det }
    }
}
