/*
 * Decides whether a PDF is a short stack of photographed pages and, if so, renders each page as a
 * Picture. longSides runs every page's content stream through Reading, which tallies image
 * coverage, image pixel count, visible text and vector painting, and turns them into a long-side
 * pixel size. pages then rejects blank-looking low-resolution renders, re-renders each page at its
 * estimated image resolution, and requires every result to look like paper or contain a detectable
 * page. Any failure or unmet test anywhere yields null for the whole file, and check runs before
 * each page's work.
 */
package com.cylaza.desktop.imaging

import com.cylaza.desktop.Pdf
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.apache.pdfbox.Loader
import org.apache.pdfbox.contentstream.PDFStreamEngine
import org.apache.pdfbox.contentstream.operator.DrawObject
import org.apache.pdfbox.contentstream.operator.Operator
import org.apache.pdfbox.contentstream.operator.state.Concatenate
import org.apache.pdfbox.contentstream.operator.state.Restore
import org.apache.pdfbox.contentstream.operator.state.Save
import org.apache.pdfbox.cos.COSBase
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSNumber
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

/** Recognizes PDFs whose pages each consist of a full-page photograph. */
object PhotographedPdf {
    /**
     * Files with more pages than this are never treated as photographed.
     */
    const val LIMIT: Int = 20
    private const val LONGEST = 4096

    fun pages(file: File, check: () -> Unit = {}): List<Picture>? {
        val sides = runCatching { longSides(file) }.getOrNull() ?: return null
        if (sides.isEmpty() || sides.size > LIMIT) return null
        val sizes = Pdf.pageSizes(file)
        // The page count from Pdf must agree with the one found here.
        if (sizes.size != sides.size) return null
        for (index in sides.indices) {
            check()
            val page = runCatching { Picture.of(Pdf.render(file, index, 384)) }.getOrNull() ?: return null
            // A single uniformly bright page, for example a blank sheet, rejects the whole file.
            if (isEvenlyLit(page, paper = 236)) return null
        }
        val pictures = sides.indices.map { index ->
            check()
            val (w, h) = sizes[index]
            // The third render argument is a width: a long side of 3000 on a 600×800 page gives
            // 3000·600/800 = 2250.
            val width = (sides[index].toFloat() * w / max(w, h))
                .roundToInt().coerceIn(1, LONGEST)
            runCatching { Picture.of(Pdf.render(file, index, width)) }.getOrNull() ?: return null
        }
        for (page in pictures) {
            check()
            if (!looksLikePaper(page) && PageDetector.detect(page) == null) return null
        }
        return pictures
    }

    /** Estimated pixel length of each page's long side, or null when any page is not a plain photograph. */
    fun longSides(file: File): List<Int>? = Loader.loadPDF(file).use { document ->
        if (document.isEncrypted) return null
        (0 until document.numberOfPages).map { index -> longSide(document.getPage(index)) ?: return null }
    }

    fun longSide(page: PDPage): Int? {
        val box = page.cropBox
        if (box.width <= 1f || box.height <= 1f) return null
        val reading = Reading()
        if (runCatching { reading.processPage(page) }.isFailure) return null
        val area = box.width.toDouble() * box.height
        // Rejects pages with visible text, more than eight paint operations, images covering under
        // 85% of the crop box, or no image pixels.
        if (reading.textShown || reading.painted > 8 || reading.covered < 0.85 * area || reading.pixels <= 0) {
            return null
        }
        // Pixels per user-space unit of length, with coverage clamped to 1.2× the page area: a
        // 3000×4000 image filling a 612×792 box gives √(12e6/484704) ≈ 4.98, times 792 ≈ 3941.
        val density = sqrt(reading.pixels / min(reading.covered, area * 1.2))
        return (density * max(box.width, box.height)).roundToInt().coerceIn(600, LONGEST)
    }

    /** True when every block of the page is uniformly bright, i.e. the page looks blank. */
    fun isEvenlyLit(page: Picture, paper: Int): Boolean {
        // Works on a 128×128 copy split into an 8×8 grid of 16×16 blocks.
        val n = 128
        val block = 16
        val px = Raster.resized(page, n, n).px
        var low = 255
        var high = 0
        val histogram = IntArray(256)
        for (by in 0 until n / block) {
            for (bx in 0 until n / block) {
                histogram.fill(0)
                for (y in by * block until (by + 1) * block) {
                    for (x in bx * block until (bx + 1) * block) {
                        val c = px[y * n + x]
                        val lum = (299 * (c shr 16 and 0xFF) + 587 * (c shr 8 and 0xFF) + 114 * (c and 0xFF)) / 1000
                        histogram[lum]++
                    }
                }
                var level = 0
                var below = 0
                // Finds the luminance at which the cumulative count reaches 230 of 256 pixels, so
                // the block's 90th percentile.
                while (level < 255 && below + histogram[level] < block * block * 9 / 10) {
                    below += histogram[level]
                    level++
                }
                low = min(low, level)
                high = max(high, level)
            }
        }
        // True only when even the darkest block's percentile is at least paper and all blocks lie
        // within 8 levels of each other.
        return low >= paper && high - low <= 8
    }

    fun looksLikePaper(picture: Picture): Boolean {
        val n = 160
        val px = Raster.resized(picture, n, n).px
        val lum = DoubleArray(n * n) { i ->
            val c = px[i]
            (0.299 * (c shr 16 and 0xFF) + 0.587 * (c shr 8 and 0xFF) + 0.114 * (c and 0xFF)) / 255
        }
        val sorted = lum.sorted()
        // light and white are the 90th and 80th percentile luminances.
        val light = sorted[(sorted.size - 1) * 90 / 100]
        val white = sorted[(sorted.size - 1) * 80 / 100]
        // Per-channel median over pixels at or above the white level, floored at 1 so later
        // divisions never divide by zero.
        val tint = DoubleArray(3) { channel ->
            val pixels = px.indices.filter { i -> lum[i] >= white }.map { i ->
                ((px[i] shr (16 - 8 * channel)) and 0xFF).toDouble()
            }.sorted()
            if (pixels.isEmpty()) 255.0 else max(1.0, pixels[pixels.size / 2])
        }
        val top = tint.max()
        for (channel in 0..2) {
            // Raising weak channels to 70% of the strongest limits how far a heavy colour cast can
            // stretch the ratios.
            tint[channel] = max(tint[channel], 0.7 * top)
        }
        var paper = 0
        for (i in px.indices) {
            val c = px[i]
            val r = (c shr 16 and 0xFF) / tint[0]
            val g = (c shr 8 and 0xFF) / tint[1]
            val b = (c and 0xFF) / tint[2]
            val maxComponent = max(r, max(g, b))
            val minComponent = min(r, min(g, b))
            val saturation = if (maxComponent > 0) (maxComponent - minComponent) / maxComponent else 0.0
            // A pixel counts as paper when nearly grey after white balancing and at least 62% as
            // bright as the light level; 40% of pixels must qualify.
            if (saturation < 0.20 && lum[i] >= 0.62 * light) paper++
        }
        return paper.toDouble() / px.size >= 0.40
    }

    /**
     * Accumulates image coverage in user-space area, total image pixels, visible text and paint
     * operations over one page's content stream.
     */
    private class Reading : PDFStreamEngine() {
        var covered = 0.0
        var pixels = 0.0
        var textShown = false
        var painted = 0
        private var textMode = 0

        init {
            // These handlers keep the current transformation matrix in step with cm, q and Q, and
            // let form XObjects be walked.
            addOperator(Concatenate(this))
            addOperator(Save(this))
            addOperator(Restore(this))
            addOperator(DrawObject(this))
        }

        override fun processOperator(operator: Operator, operands: MutableList<COSBase>) {
            when (operator.name) {
                "\"", "'", "TJ", "Tj" -> if (textMode != 3) textShown = true
                "f", "f*", "F", "B", "B*", "b", "b*", "s", "S", "sh" -> painted++
                "Tr" -> (operands.firstOrNull() as? COSNumber)?.let { textMode = it.intValue() }
                "BI" -> operator.imageParameters?.let { image ->
                    val w = image.getInt(COSName.W, image.getInt(COSName.WIDTH, 0))
                    val h = image.getInt(COSName.H, image.getInt(COSName.HEIGHT, 0))
                    if (w > 0 && h > 0) drawn(w, h)
                }
                "Do" -> (operands.firstOrNull() as? COSName)?.let { name ->
                    val image = runCatching { resources?.getXObject(name) }.getOrNull() as? PDImageXObject
                    if (image != null && image.width > 0 && image.height > 0) {
                        drawn(image.width, image.height)
                    }
                }
            }
            // Counting happens first; the super call then dispatches to the registered operators
            // so state changes still apply.
            super.processOperator(operator, operands)
        }

        private fun drawn(width: Int, height: Int) {
            val m = graphicsState.currentTransformationMatrix
            // The matrix determinant is the area the unit image square occupies, e.g. scale 612 by
            // 792 adds 484704.
            covered += abs(m.scaleX.toDouble() * m.scaleY - m.shearX.toDouble() * m.shearY)
            pixels += width.toDouble() * height
        }
    }
}
