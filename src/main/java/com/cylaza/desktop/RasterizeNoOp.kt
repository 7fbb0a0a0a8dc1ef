/*
 * Provides a page-rasterizing callback that leaves the image untouched and always returns null.
 */
package com.cylaza.desktop

import java.awt.Graphics2D
import java.awt.image.BufferedImage

/** Rasterizing callback that draws nothing extra on the page image. */
object RasterizeNoOp : (Graphics2D, Int, BufferedImage) -> Nothing? {
    override fun invoke(g: Graphics2D, index: Int, bitmap: BufferedImage): Nothing? = null
}
