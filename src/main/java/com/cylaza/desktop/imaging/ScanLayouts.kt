/*
 * Composes several captures into one output. idCard draws the front and back onto one white A4
 * raster. splitBook flattens a spread through Pipeline.geometry and cuts it into two CapturedPage
 * halves, ordered by reading direction. Both functions work on BufferedImage and keep no state
 * between calls.
 */
package com.cylaza.desktop.imaging

import com.cylaza.desktop.Pictures
import com.cylaza.desktop.isRtl
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage

/**
 * Multi-shot layouts.
 *
 * Two kinds of "one output for several captures":
 *
 * * **ID card** — front and back share ONE page.
 * * **Book** — a two-page spread cut in two, so the facing pages keep their
 *   reading order (right page first in RTL).
 */
object ScanLayouts {

    /**
     * Front and back of an ID card on a single A4 sheet at the ID-1 size,
     * one above the other.
     */
    fun idCard(front: BufferedImage, back: BufferedImage): BufferedImage {
        // All sizes derive from this resolution: after truncation the page is 1654 × 2338 px and
        // the card is 674 × 425 px.
        val dpi = 200f
        // A4 page, in inches.
        val width = (8.27f * dpi).toInt()
        val height = (11.69f * dpi).toInt()
        // ID-1 card (85.6 × 54 mm), in inches.
        val cardWidth = (3.3700788f * dpi).toInt()
        val cardHeight = (2.1259842f * dpi).toInt()

        val out = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.color = Color.WHITE
        // The background is filled first so that areas outside both cards are white instead of the
        // buffer's initial black.
        g.fillRect(0, 0, width, height)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)

        // Cards are centred horizontally: (1654 − 674) / 2 = 490.
        val x = (width - cardWidth) / 2
        // Vertical offsets are fractions of the page height: the front starts at 420 px and the
        // back at 1285 px, well below the front's bottom edge at 845 px.
        val slots = listOf(front to 0.18f, back to 0.55f)

        for ((side, yFraction) in slots) {
            // A card held sideways lands as a sideways card — turn it first.
            val upright = if (side.height > side.width) Pictures.turned(side, 1) else side
            val placed = Raster.resized(upright, cardWidth, cardHeight)
            g.drawImage(placed, x, (height * yFraction).toInt(), null)
        }
        g.dispose()
        return out
    }

    /**
     * Cuts one two-page spread into two pages in the order the eye reads them.
     *
     * A capture that is not a spread passes through whole.
     */
    fun splitBook(page: CapturedPage, rightFirst: Boolean = isRtl()): List<CapturedPage> {
        // Geometry runs with quarterTurns reset to 0 so the width test sees the unrotated spread;
        // the original turn is copied back onto each half.
        val flat = Pipeline.geometry(page.copy(quarterTurns = 0), ScanMode.BOOK)
        // A result taller than it is wide, or narrower than 16 px, is not treated as a spread, and
        // the untouched input is returned as a single page.
        if (flat.width < flat.height || flat.width < 2 * 8) return listOf(page)

        // With an odd width the right page gets the extra column: a width of 1001 yields halves of
        // 500 and 501.
        val half = flat.width / 2
        val left = Pipeline.cropped(flat, 0, 0, half, flat.height)
        val right = Pipeline.cropped(flat, half, 0, flat.width - half, flat.height)

        return (if (rightFirst) listOf(right, left) else listOf(left, right))
            .map {
                // Halves are flagged as cropped by hand and already detected, since they are cut
                // from the already flattened image, so geometry only turns them.
                CapturedPage(
                    photo = it,
                    manuallyCropped = true,
                    quarterTurns = page.quarterTurns,
                    detected = true,
                )
            }
    }
}
