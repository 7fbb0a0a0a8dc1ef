/*
 * A point in the plane, in pixels or in fractions of a picture depending on who holds it.
 */
package com.cylaza.desktop.imaging

/** A point; page corners, warp targets and contour vertices are lists of these. */
data class Pt(val x: Double, val y: Double)
