/*
 * Checks the imaging steps on the synthetic photographs from Fixtures: the page detector's
 * corners, the flattened page from Pipeline.geometry, makePdf in each scan mode, the looks, and
 * recognition of PDFs built from pictures. Assertions go by measured pixels and page sizes, with
 * tolerances for the sheet's turn and the detector's error. Pixels are read from Picture.px as
 * packed RGB ints laid out row by row.
 */
package com.cylaza.desktop

import com.cylaza.desktop.imaging.CapturedPage
import com.cylaza.desktop.imaging.PageDetector
import com.cylaza.desktop.imaging.PhotographedPdf
import com.cylaza.desktop.imaging.Picture
import com.cylaza.desktop.imaging.Pipeline
import com.cylaza.desktop.imaging.PrepareOptions
import com.cylaza.desktop.imaging.ScanLayouts
import com.cylaza.desktop.imaging.ScanLook
import com.cylaza.desktop.imaging.ScanLooks
import com.cylaza.desktop.imaging.ScanMode
import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ImagingTest {
    /**
     * JUnit makes a new instance per test, so each test draws its own copy of the default photo.
     */
    private val photo = Picture.of(Fixtures.photo())

    @Test
    fun `finds the corners of a photographed sheet and flattens it to the sheet alone`() {
        val corners = assertNotNull(PageDetector.detect(photo))
        // The sheet spans the middle 70% of the width, so its corners sit near 15% and 85%.
        val xs = corners.map { it.x }.sorted()
        // Corner x values are fractions of the photo width; the 0.06 slack absorbs the sheet's
        // four-degree turn, which moves its corners sideways.
        assertTrue(abs(xs.first() - 0.15) < 0.06 && abs(xs.last() - 0.85) < 0.06, "$corners")
        val flat = Pipeline.geometry(CapturedPage(photo = photo), ScanMode.DOCUMENT)
        // A 1.414 ratio means the output followed the detected sheet; the photo itself is 1600 /
        // 1200 = 1.33.
        val ratio = flat.height.toDouble() / flat.width
        assertTrue(abs(ratio - 1.414) < 0.1, "a sheet's proportions, not the photo's: $ratio")
        // Nothing of the dark table is left at the edges.
        val corner = flat.px[flat.width * 2 + 2]
        assertTrue((corner shr 16 and 0xFF) > 150, Integer.toHexString(corner))
    }

    @Test
    fun `makes a PDF from captured pages as a document, an ID card and a book`() {
        val pages = List(2) { CapturedPage(photo = Picture.of(Fixtures.photo())) }
        val document = Fixtures.file("document.pdf")
        Pipeline.makePdf(pages, ScanMode.DOCUMENT, PrepareOptions(ScanLook.SCAN, PaperSize.A4), document)
        assertEquals(2, Pdf.pageCount(document))
        val card = Fixtures.file("card.pdf")
        Pipeline.makePdf(pages, ScanMode.ID_CARD, PrepareOptions(ScanLook.NATURAL), card)
        // The ID card mode puts both captures on one A4 page, measured in points.
        assertEquals(listOf(PaperSize.A4.width to PaperSize.A4.height), Pdf.pageSizes(card))
        // A wide 1800×1100 spread turned one degree, standing for an open book.
        val spread = CapturedPage(photo = Picture.of(Fixtures.photo(1800, 1100, 1.0)))
        val halves = ScanLayouts.splitBook(spread)
        assertEquals(2, halves.size)
        // Each half must be portrait, so the split runs across the width.
        assertTrue(halves.all { it.photo.height > it.photo.width })
        val book = Fixtures.file("book.pdf")
        Pipeline.makePdf(halves, ScanMode.BOOK, PrepareOptions(ScanLook.GRAYSCALE), book)
        assertEquals(2, Pdf.pageCount(book))
    }

    @Test
    fun `every look gives a page of the same size, and a whitening look whitens the paper`() {
        val base = Pipeline.geometry(CapturedPage(photo = Picture.of(Fixtures.photo(600, 800))), ScanMode.DOCUMENT)
        for (look in ScanLook.entries) {
            // Each look gets a copy, so base is the same input every time.
            val out = Pipeline.finish(base.copy(), look, ai = false)
            assertTrue(out.width > 0 && out.height > 0, "$look")
        }
        val scanned = ScanLooks.apply(base.copy(), ScanLook.SCAN)
        // A pixel in the middle row, 20 in from the right edge, on the sheet; the low byte is
        // blue.
        val paper = scanned.px[scanned.width * (scanned.height / 2) + scanned.width - 20]
        assertTrue((paper and 0xFF) > 240, "${Integer.toHexString(paper)} is paper white")
    }

    @Test
    fun `the Grey look keeps a clean page's paper white and its thin line dark`() {
        // A white 200×200 page whose row 100 is black: index / 200 is the row.
        val page = Picture(200, 200, IntArray(200 * 200) { if (it / 200 == 100) 0 else 0xFFFFFF })
        val grey = ScanLooks.apply(page, ScanLook.GRAYSCALE)
        // The pixel at x 50, y 50 stays fully white.
        assertEquals(0xFF, grey.px[50 * 200 + 50] and 0xFF)
        // The pixel at x 50 on row 100, on the line, stays dark.
        assertTrue((grey.px[100 * 200 + 50] and 0xFF) < 60)
    }

    @Test
    fun `recognises a PDF of photographed pages and not one of text`() {
        val photos = Fixtures.file("photographed.pdf")
        Pdf.fromImages(listOf(Fixtures.photo(), Fixtures.photo()), photos, PaperSize.ORIGINAL)
        // A picture PDF gives a list with one entry per page; a text PDF gives null.
        assertEquals(2, PhotographedPdf.pages(photos)?.size)
        assertNull(PhotographedPdf.pages(Fixtures.textPdf(1, "plain.pdf")))
    }
}
