/*
 * Implements PageCanvas on a Graphics2D the caller owns, and leaves antialiasing, bicubic
 * interpolation and quality rendering set on it from construction. fill and image each save the
 * composite, swap in MultiplyComposite when asked, draw, and then put the composite back, so
 * multiply never carries into later drawing.
 */
package com.cylaza.desktop

import java.awt.Color
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage

/** Draws into a live [Graphics2D] under the caller's transform: the [PageCanvas] backend. */
internal class PictureCanvas(
    private val g: Graphics2D,
    override val width: Float,
    override val height: Float,
) : PageCanvas {
    constructor(g: Graphics2D, width: Int, height: Int) : this(g, width.toFloat(), height.toFloat())

    init {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    }

    override fun fill(shape: Shape, color: Color, multiply: Boolean) {
        val before = g.composite
        if (multiply) g.composite = MultiplyComposite
        g.color = color
        g.fill(shape)
        g.composite = before
    }

    override fun image(
        image: BufferedImage,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        degrees: Float,
        multiply: Boolean,
    ) {
        val before = g.composite
        if (multiply) g.composite = MultiplyComposite
        // Bake the rotation into one transform about the destination box's centre.
        val at = AffineTransform()
        if (degrees != 0f) {
            at.rotate(Math.toRadians(degrees.toDouble()), (x + w / 2).toDouble(), (y + h / 2).toDouble())
        }
        at.translate(x.toDouble(), y.toDouble())
        // The transform applies to the image last-first: it scales to w by h, moves to x,y, then
        // rotates. For example, a 200-pixel-wide image drawn at w=100 is scaled by 0.5.
        at.scale(w.toDouble() / image.width, h.toDouble() / image.height)
        g.drawImage(image, at, null)
        g.composite = before
    }
}
