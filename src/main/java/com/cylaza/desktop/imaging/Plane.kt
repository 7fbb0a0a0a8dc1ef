/*
 * Holds one float value per pixel, indexed y * width + x.
 */
package com.cylaza.desktop.imaging

/**
 * A single float channel, row-major.
 */
class Plane(val width: Int, val height: Int, val v: FloatArray = FloatArray(width * height)) {
    fun copy() = Plane(width, height, v.copyOf())
}
