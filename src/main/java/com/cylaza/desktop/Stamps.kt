/*
 * Makes a transparent-background ARGB copy in two passes. First, a luma histogram over every
 * second pixel in each direction fixes the paper brightness. Then each pixel gets an alpha from
 * how much darker it is than the paper, and its colour is un-blended from the paper.
 */
package com.cylaza.desktop

import java.awt.image.BufferedImage

/**
 * Removes the page under a scanned signature or seal by estimating the page background
 * and turning it transparent while preserving the darker ink. Partly dark pixels become
 * partly transparent, so edges stay soft.
 */
object Stamps {
    fun withoutPaper(picture: BufferedImage): BufferedImage {
        val width = picture.width
        val height = picture.height

        // Histogram of luma 0..255, using 0.299/0.587/0.114 weights in integer thousandths.
        val background = IntArray(256)
        for (y in 0 until height step 2) {
            for (x in 0 until width step 2) {
                val color = picture.getRGB(x, y)
                val red = color shr 16 and 0xff
                val green = color shr 8 and 0xff
                val blue = color and 0xff
                background[(red * 299 + green * 587 + blue * 114) / 1000]++
            }
        }
        // The paper brightness is where the brightest 5% of samples is reached, counting down from
        // 255. For example, with 1000 samples minimumCount is 50; if 30 are at 250 and 40 at 240,
        // paperBrightness becomes 240.
        val minimumCount = background.sum() / 20
        var seen = 0
        var paperBrightness = 255
        for (value in 255 downTo 0) {
            seen += background[value]
            if (seen >= minimumCount) {
                paperBrightness = value
                break
            }
        }

        val output = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val color = picture.getRGB(x, y)
                val red = color shr 16 and 0xff
                val green = color shr 8 and 0xff
                val blue = color and 0xff
                // The darkest channel is used, so coloured ink counts as dark. Pixels brighter
                // than the paper give negative darkness and alpha 0.
                val darkness = paperBrightness - minOf(red, green, blue)
                // maxOf(1, …) avoids dividing by zero when paperBrightness is 0. For example,
                // paper 240 and a pixel minimum of 120 give alpha 0.5.
                val alpha = (darkness.toFloat() / maxOf(1, paperBrightness)).coerceIn(0f, 1f)
                // Pixels below 0.12 alpha are cleared fully to remove paper noise, but channel()
                // still uses the unclipped alpha.
                val finalAlpha = if (alpha < 0.12f) 0f else alpha
                // Solves value = alpha*ink + (1-alpha)*paper for ink. For example, red 180 over
                // paper 240 at alpha 0.5 gives (180-120)/0.5 = 120.
                fun channel(value: Int): Int =
                    if (alpha > 0f) ((value - (1 - alpha) * paperBrightness) / alpha).coerceIn(0f, 255f).toInt() else 0
                output.setRGB(
                    x,
                    y,
                    ((finalAlpha * 255).toInt() shl 24) or
                        (channel(red) shl 16) or
                        (channel(green) shl 8) or
                        channel(blue),
                )
            }
        }
        return output
    }
}
