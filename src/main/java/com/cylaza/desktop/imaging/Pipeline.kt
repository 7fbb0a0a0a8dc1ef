/*
 * Turns captured pages into pages in two stages: geometry yields a Picture that the caller then
 * owns, and finish draws the look on top of it. makePdf runs both stages for each page. It takes
 * stored text levels and light maps from maps keyed by page id. It checks the cancel callback
 * before and after each stage and reports progress once per page, skipped ones included.
 */
package com.cylaza.desktop.imaging

import com.cylaza.desktop.Pdf
import com.cylaza.desktop.PaperSize
import com.cylaza.desktop.ai.DocRes
import com.cylaza.desktop.ai.UVDoc
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

/**
 * Turns a captured page into its saved form.
 *
 * [geometry] finds, flattens, straightens and turns the page, and returns a
 * [Picture] of it.
 *
 * [finish] applies the look to such a picture.
 *
 * [makePdf] runs both over every page and writes the PDF.
 */
object Pipeline {

    /**
     * Largest pixel count at which a page with its own resolution keeps it
     * under the AI look.
     */
    const val DRAWN_WHOLE: Long = 16_000_000

    fun geometry(
        page: CapturedPage,
        mode: ScanMode,
        options: PrepareOptions = PrepareOptions(),
        level: Double? = null,
        measured: (Double) -> Unit = {},
    ): Picture {
        // A photo with no chosen corners is only quarter-turned, with no detection or warp.
        if (mode == ScanMode.PHOTO && page.corners == null) {
            return turned(page.photo, page.quarterTurns)
        }
        // Once a page has been through detection, its stored corners are used even when they are
        // null, so detection never runs twice. A null result leaves the whole photo as the page.
        val corners = if (page.detected) page.corners
        else page.corners ?: PageDetector.detect(page.photo)
        val warped = if (corners == null) {
            page.photo
        } else {
            val flattened =
                if (
                    options.flatten &&
                    !page.manuallyCropped &&
                    mode != ScanMode.ID_CARD
                ) {
                    // A failed flatten becomes null, so the page falls back to the plain
                    // perspective warp.
                    runCatching { UVDoc.flatten(page.photo, corners) }.getOrNull()
                } else {
                    null
                }
            // If flattening returned no page, its refined corners are still preferred for the
            // warp.
            flattened?.page
                ?: PageDetector.warp(
                    page.photo,
                    flattened?.corners ?: corners,
                    // A page with its own resolution is warped without a size cap.
                    if (page.dpi > 0) Int.MAX_VALUE else 3000,
                )
        }
        var base = warped
        // Only automatic crops without their own resolution are straightened. A supplied level
        // skips measurement, and measured is called only when the angle is measured here.
        if (mode != ScanMode.PHOTO && !page.manuallyCropped && page.dpi == 0) {
            base = PageDetector.rotate(base, level ?: PageDetector.textAngle(base).also(measured))
            if (corners != null) base = inset(base, 0.006f)
        }
        return turned(base, page.quarterTurns)
    }

    /** Trims a share of each side off an automatic warp. */
    private fun inset(page: Picture, share: Float): Picture {
        val dx = (page.width * share).toInt()
        val dy = (page.height * share).toInt()
        // For example, a 1000 x 1400 warp at share 0.006 gives dx 6 and dy 8, so the page is
        // cropped to 988 x 1384. A page small enough to round a margin to zero, or to leave less
        // than 8 pixels, is returned as it is.
        if (dx == 0 || dy == 0 || page.width - 2 * dx < 8 || page.height - 2 * dy < 8) {
            return page
        }
        return cropped(page, dx, dy, page.width - 2 * dx, page.height - 2 * dy)
    }

    /**
     * Requires the rectangle to lie inside p; copies one row per arraycopy.
     */
    fun cropped(p: Picture, x: Int, y: Int, width: Int, height: Int): Picture {
        val out = Picture(width, height)
        for (row in 0 until height) {
            System.arraycopy(p.px, (y + row) * p.width + x, out.px, row * width, width)
        }
        return out
    }

    fun turned(p: Picture, quarterTurns: Int): Picture {
        // Normalises negative turns as well: -1 becomes 3.
        val q = ((quarterTurns % 4) + 4) % 4
        // Zero turns return the same instance, not a copy.
        if (q == 0) return p
        val w = p.width
        val h = p.height
        val out = if (q == 2) Picture(w, h) else Picture(h, w)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val c = p.px[y * w + x]
                when (q) {
                    // A clockwise quarter turn: the top-left pixel (0, 0) lands in row 0 at column
                    // h - 1, the top-right of the h-wide result.
                    1 -> out.px[x * h + (h - 1 - y)] = c
                    2 -> out.px[(h - 1 - y) * w + (w - 1 - x)] = c
                    else -> out.px[(w - 1 - x) * h + y] = c
                }
            }
        }
        return out
    }

    /**
     * The look, applied to a geometry the caller owns.
     */
    fun finish(
        base: Picture,
        look: ScanLook,
        adjustments: Adjustments = Adjustments(),
        ai: Boolean = true,
        keep: DocRes.LightMaps? = null,
        saved: Boolean = false,
        rim: Boolean = false,
    ): Picture {
        val out = ScanLooks.apply(base, look, adjustments, ai, keep, saved)
        // The rim is cleaned only on looks that whiten the page.
        if (rim && look.whitens) ScanLooks.cleanRim(out)
        return out
    }

    /**
     * Whether the page's edge came from automatic cropping, so that its rim
     * gets cleaned.
     */
    fun cutByItself(page: CapturedPage, mode: ScanMode) =
        mode != ScanMode.PHOTO && !page.manuallyCropped

    fun makePdf(
        pages: List<CapturedPage>,
        mode: ScanMode,
        options: PrepareOptions,
        out: File,
        lights: Map<Long, DocRes.LightMaps> = emptyMap(),
        levels: Map<Long, Double> = emptyMap(),
        cancelled: () -> Boolean = { false },
        progress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ) {
        // An ID card needs two sides; with only one page, that page is written as an ordinary
        // page.
        val card = mode == ScanMode.ID_CARD && pages.size >= 2
        val sides = ArrayList<BufferedImage>()
        Pdf.PictureFile(
            if (mode == ScanMode.ID_CARD) PaperSize.A4 else options.paper,
        ).use { file ->
            pages.forEachIndexed { index, page ->
                check(cancelled)
                // Pages after the first two sides are not drawn, but they still count towards
                // progress.
                if (card && index >= 2) {
                    progress(index + 1, pages.size)
                    return@forEachIndexed
                }
                // A stored level, when present, skips re-measuring the text angle.
                val base = geometry(page, mode, options, levels[page.id])
                check(cancelled)
                // The AI look is not used on photos; they get the natural look instead.
                val look =
                    if (mode == ScanMode.PHOTO && options.look == ScanLook.PDF_AI) {
                        ScanLook.NATURAL
                    } else {
                        options.look
                    }
                // A page with its own resolution keeps it, unless the AI look
                // would have to draw more than DRAWN_WHOLE pixels.
                val ownBytes =
                    page.dpi > 0 &&
                        (look != ScanLook.PDF_AI ||
                            base.width.toLong() * base.height <= DRAWN_WHOLE)
                // saved tells the look that the page does not keep its own resolution.
                val image = finish(
                    base,
                    look,
                    Adjustments(),
                    ai = options.ai,
                    keep = lights[page.id],
                    saved = !ownBytes,
                    rim = cutByItself(page, mode),
                ).toImage()
                // For example, a 300 dpi page whose base is 2000 wide and finishes 1000 wide is
                // written at 150. ID card sides are held back for the combined page instead.
                if (card) sides.add(image)
                else file.add(
                    image,
                    // The page's resolution, scaled to the finished image.
                    if (page.dpi == 0) 0
                    else (page.dpi.toDouble() * image.width / base.width).roundToInt(),
                )
                check(cancelled)
                progress(index + 1, pages.size)
            }
            check(cancelled)
            // Both sides are laid out together on one A4 page after the loop.
            if (card) file.add(ScanLayouts.idCard(sides[0], sides[1]))
            file.save(out)
        }
    }

    private fun check(cancelled: () -> Boolean) {
        // The exception leaves use, which closes the file before out is saved.
        if (cancelled()) throw CancellationException("the scan was given up")
    }
}
