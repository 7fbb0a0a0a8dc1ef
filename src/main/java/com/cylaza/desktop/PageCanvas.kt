/*
 * Page rendering draws through the PageCanvas interface. overlay backs it with a fresh transparent
 * image: it wraps that image's Graphics2D in a PictureCanvas, runs the draw block, and returns the
 * image.
 */
package com.cylaza.desktop

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Shape
import java.awt.image.BufferedImage

/**
 * A page drawing surface: filled shapes and placed images, each optionally
 * multiplied onto what is already there.
 */
internal interface PageCanvas {
    val width: Float
    val height: Float

    /** Fill [shape] with [color]. */
    fun fill(shape: Shape, color: Color, multiply: Boolean = false)

    /** Draw [image] into the box at [x], [y] of size [w] x [h], rotated by [degrees]. */
    fun image(
        image: BufferedImage,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        degrees: Float = 0f,
        multiply: Boolean = false,
    )
}

/** Render [draw] onto a new transparent ARGB image of at least 1 x 1 pixels. */
internal fun overlay(width: Int, height: Int, draw: PageCanvas.() -> Unit): BufferedImage {
    // Each side is clamped to at least 1 because BufferedImage rejects sizes of zero or less. The
    // canvas itself still receives the unclamped width and height.
    val img = BufferedImage(maxOf(1, width), maxOf(1, height), BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    g.composite = AlphaComposite.SrcOver
    PictureCanvas(g, width, height).draw()
    g.dispose()
    return img
}
