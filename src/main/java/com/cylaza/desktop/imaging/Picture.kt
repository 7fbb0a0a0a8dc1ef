/*
 * Holds an RGB image as packed 0xRRGGBB ints, row-major at y * width + x. of converts any
 * BufferedImage into this form, and toImage wraps px so that Java2D draws straight from it. copy
 * is the only member that gives pixels nothing else holds.
 */
package com.cylaza.desktop.imaging

import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.awt.image.DirectColorModel
import java.awt.image.Raster

/**
 * An owned RGB image whose pixels Java2D shares in place.
 */
class Picture(val width: Int, val height: Int, val px: IntArray = IntArray(width * height)) {

    /**
     * The raster and the image wrap px itself, so writes through the returned image change this
     * Picture and the other way round. The three masks read red, green and blue from the low 24
     * bits and ignore the top byte.
     */
    fun toImage(): BufferedImage {
        val buffer = DataBufferInt(px, px.size)
        val raster = Raster.createPackedRaster(
            buffer,
            width,
            height,
            width,
            intArrayOf(0xFF0000, 0x00FF00, 0x0000FF),
            null,
        )
        return BufferedImage(
            DirectColorModel(24, 0xFF0000, 0x00FF00, 0x0000FF),
            raster,
            false,
            null,
        )
    }

    companion object {
        /**
         * Bakes transparency against white.
         */
        fun of(image: BufferedImage): Picture {
            // An int RGB source hands back its own pixel array, so the Picture and the image share
            // storage.
            if (image.type == BufferedImage.TYPE_INT_RGB) {
                val data = image.raster.dataBuffer as DataBufferInt
                return Picture(image.width, image.height, data.data)
            }
            val out = Picture(image.width, image.height)
            if (image.colorModel.hasAlpha()) {
                val row = IntArray(image.width)
                for (y in 0 until image.height) {
                    image.getRGB(0, y, image.width, 1, row, 0, image.width)
                    for (x in row.indices) {
                        val c = row[x]
                        val a = c ushr 24
                        out.px[y * image.width + x] = if (a == 255) {
                            c and 0xFFFFFF
                        } else {
                            // Blends each channel over white. A black pixel at alpha 128 gives
                            // (255 * 127 + 0) / 255 = 127, and alpha 0 always gives 255.
                            val r = (255 * (255 - a) + ((c shr 16) and 0xFF) * a) / 255
                            val g = (255 * (255 - a) + ((c shr 8) and 0xFF) * a) / 255
                            val b = (255 * (255 - a) + (c and 0xFF) * a) / 255
                            (r shl 16) or (g shl 8) or b
                        }
                    }
                }
            } else {
                for (y in 0 until image.height) {
                    image.getRGB(0, y, image.width, 1, out.px, y * image.width, image.width)
                }
            }
            // getRGB puts an opaque alpha in the top byte, so pixels copied without alpha are cut
            // down to their 24 colour bits.
            if (!image.colorModel.hasAlpha()) {
                for (i in out.px.indices) out.px[i] = out.px[i] and 0xFFFFFF
            }
            return out
        }
    }

    fun copy() = Picture(width, height, px.copyOf())
}
