/*
 * Java2D calls createContext for each draw that uses this composite, then calls compose with
 * source, backdrop and output rasters. compose reads each pair of pixels and blends the RGB
 * channels multiplicatively, weighted by the source alpha. It then writes the result into the
 * output raster and keeps the larger of the two alphas.
 */
package com.cylaza.desktop

import java.awt.Composite
import java.awt.CompositeContext
import java.awt.RenderingHints
import java.awt.image.ColorModel
import java.awt.image.Raster
import java.awt.image.WritableRaster

/**
 * Multiply blending for Java2D. `AlphaComposite` has no multiply rule,
 * so this composite does it per pixel: result = base * (1 - a + s * a) per channel, with
 * the source alpha `a` scaling the effect.
 */
internal object MultiplyComposite : Composite {
    override fun createContext(src: ColorModel, dst: ColorModel, hints: RenderingHints?): CompositeContext =
        object : CompositeContext {
            override fun dispose() {}
            override fun compose(source: Raster, under: Raster, out: WritableRaster) {
                // Only the area where the two rasters overlap is blended, and output pixels
                // outside it are not written.
                val w = minOf(source.width, under.width)
                val h = minOf(source.height, under.height)
                val s = IntArray(4)
                // The d buffer holds the backdrop pixel and is then overwritten with the result,
                // so it also serves as the output pixel.
                val d = IntArray(4)
                // A raster with fewer than four bands has no alpha channel, so a source like that
                // counts as fully opaque.
                val srcAlpha = source.numBands >= 4
                val dstAlpha = under.numBands >= 4
                for (y in 0 until h) {
                    for (x in 0 until w) {
                        source.getPixel(x + source.minX, y + source.minY, s)
                        under.getPixel(x + under.minX, y + under.minY, d)
                        val a = if (srcAlpha) s[3] / 255f else 1f
                        // A fully transparent backdrop pixel counts as white, so the source
                        // shows as it is instead of being multiplied with transparent black.
                        val backdropEmpty = dstAlpha && d[3] == 0
                        for (c in 0 until 3) {
                            val base = if (backdropEmpty) 255 else d[c]
                            // This mixes base and base*s/255 in the proportion given by a, then
                            // rounds. For example, base 200, s 128 and a 0.5 give 100 + 50.2 +
                            // 0.5, which truncates to 150.
                            d[c] = ((base * (1 - a)) + (base * s[c] / 255f) * a + .5f).toInt().coerceIn(0, 255)
                        }
                        // The result alpha never falls below the backdrop's alpha, and an empty
                        // backdrop takes the source alpha.
                        if (dstAlpha) d[3] = maxOf(d[3], (a * 255).toInt())
                        out.setPixel(x + out.minX, y + out.minY, d)
                    }
                }
            }
        }
}
