/*
 * Exercises Pdf and Exporters on files made by Fixtures: reading, rendering, rasterizing with a
 * redaction, merging, picking pages, protecting, compressing, watermarking, building PDFs from
 * text and pictures, and exporting to pictures, text and Office formats. Results are checked by
 * reading them back, with PDFBox for page counts, sizes and text and with Apache POI for the
 * Office files. Sizes are in PDF points, 72 to the inch. The shared three-page file shows Page 1,
 * Page 2 and Page 3 near the top of its pages.
 */
package com.cylaza.desktop

import java.awt.Color
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PdfTest {
    private val three = Fixtures.textPdf(3, "three.pdf")

    @Test
    fun `reads pages, sizes, text and words, and refuses bytes that are no PDF`() {
        assertEquals(3, Pdf.pageCount(three))
        // Unparseable bytes give a negative count rather than an exception; a locked file gives 0,
        // as tested below.
        assertTrue(Pdf.pageCount("not a pdf".toByteArray()) < 0)
        val (w, h) = Pdf.pageSizes(three)[0]
        // A4 is 595.28×841.89 points; toInt truncates to 595 and 841.
        assertEquals(595, w.toInt()); assertEquals(841, h.toInt())
        assertContains(Pdf.text(three, 1), "Page 2 alpha")
        // left and top are fractions of the page size; the baseline is about 12% down, and alpha
        // starts after the words Page 1, which begin 72 points in, so it lies past the 12% margin.
        val word = Pdf.words(three, 0).first { it.text == "alpha" }
        // The word stands near the top left of the page, as drawn.
        assertTrue(word.left in 0.15f..0.45f && word.top in 0.05f..0.15f, "$word")
    }

    @Test
    fun `a quarter-turned page is measured and its words placed as shown`() {
        val turned = Fixtures.textPdf(1, "turned.pdf", rotation = 90)
        val (w, h) = Pdf.pageSizes(turned)[0]
        // A 90 degree rotation swaps the reported sides, giving 841×595.
        assertTrue(w > h)
        val word = Pdf.words(turned, 0).first { it.text == "alpha" }
        // Text at the page's top left shows at the top right once the page is turned clockwise.
        assertTrue(word.left > 0.8f && word.top < 0.5f, "$word")
    }

    @Test
    fun `renders a page at the width asked`() {
        val image = Pdf.render(three, page = 0, width = 300)
        assertEquals(300, image.width)
        // 300 × 841.89 / 595.28 = 424.3, so 424 pixels high.
        assertEquals(424, image.height, "A4 keeps its proportions")
    }

    @Test
    fun `rasterizing with a redaction leaves no text under it`() {
        val out = Fixtures.file("redacted.pdf")
        // The callback paints the top quarter of the image it is given black and returns null;
        // page 0's text, about 12% down, lies under that band.
        Pdf.rasterize(three, out, 1200, 0.8f, setOf(0)) { g, _, image ->
            g.color = Color.BLACK
            g.fillRect(0, 0, image.width, image.height / 4)
            null
        }
        assertEquals(3, Pdf.pageCount(out))
        // Page 0 is left with no extractable text, while page 1 keeps its own.
        assertEquals("", Pdf.text(out, 0).trim())
        assertContains(Pdf.text(out, 1), "Page 2")
    }

    @Test
    fun `merges, and extracts pages in the order chosen`() {
        val merged = Fixtures.file("merged.pdf")
        Pdf.merge(listOf(three, Fixtures.textPdf(2, "two.pdf")), merged)
        // 3 + 2 pages.
        assertEquals(5, Pdf.pageCount(merged))
        val picked = Fixtures.file("picked.pdf")
        // Indexes are zero-based and taken in list order, so the result starts with Page 3.
        Pdf.pages(three, picked, listOf(2, 0))
        assertContains(Pdf.text(picked, 0), "Page 3")
        assertContains(Pdf.text(picked, 1), "Page 1")
    }

    @Test
    fun `a protected PDF opens only with its password`() {
        val locked = Fixtures.file("locked.pdf")
        Pdf.protect(three, locked, "s3cret")
        // Without the password pageCount reports 0, not the negative value given for non-PDF
        // bytes.
        assertEquals(0, Pdf.pageCount(locked))
        // PDFBox itself refuses to open the file without the password.
        assertThrows<InvalidPasswordException> { Loader.loadPDF(locked).close() }
        Loader.loadPDF(locked, "s3cret").use { assertEquals(3, it.numberOfPages) }
    }

    @Test
    fun `compresses a PDF of pictures to a level and toward a size`() {
        val photos = Fixtures.file("photos.pdf")
        Pdf.fromImages(List(2) { Fixtures.photo() }, photos, PaperSize.ORIGINAL)
        val level = Fixtures.file("level.pdf")
        // compress returns the number of bytes written, which must match the file and undercut the
        // original.
        val written = Pdf.compress(photos, level, 600f, 0.3f)
        assertEquals(level.length(), written)
        assertTrue(written < photos.length())
        val sized = Fixtures.file("sized.pdf")
        // A target one byte above the level-compressed size must be met, and the size returned is
        // the file's.
        val fitted = Pdf.compressTo(photos, sized, written + 1)
        assertTrue(fitted <= written + 1 && fitted == sized.length())
        // A size that can't be reached leaves the smallest attempt.
        assertTrue(Pdf.compressTo(photos, sized, 10) in 1..fitted)
        assertEquals(2, Pdf.pageCount(sized))
    }

    @Test
    fun `a text watermark lands on every page, drawn in the colour given`() {
        val out = Fixtures.file("watermarked.pdf")
        Pdf.watermarkText(three, out, "سري", 1f, Color.RED)
        for (index in 0 until 3) {
            val page = Pdf.render(out, index, 300)
            // Counts only exact pure-red pixels, so antialiased edges add nothing.
            val red = (0 until page.height).sumOf { y -> (0 until page.width).count { x -> page.getRGB(x, y) and 0xFFFFFF == 0xFF0000 } }
            assertTrue(red > 200, "page $index: $red red pixels")
        }
    }

    @Test
    fun `text becomes A4 pages, at least one`() {
        // Two hundred short lines, enough for at least three pages.
        val long = (1..200).joinToString("\n") { "line $it" }
        val bytes = Pdf.textPdf(long)
        val file = Fixtures.file("long.pdf").apply { writeBytes(bytes) }
        assertTrue(Pdf.pageCount(bytes) >= 3)
        assertEquals(595, Pdf.pageSizes(file)[0].first.toInt())
        // Empty text still gives one page.
        assertEquals(1, Pdf.pageCount(Pdf.textPdf("")))
    }

    @Test
    fun `pictures become pages fitted on the paper chosen`() {
        val out = Fixtures.file("letter.pdf")
        Pdf.fromImages(listOf(Fixtures.photo(), Fixtures.photo(1600, 1000)), out, PaperSize.LETTER)
        // Letter is 612×792 points; the landscape 1600×1000 picture gets a landscape page.
        assertEquals(listOf(612f to 792f, 792f to 612f), Pdf.pageSizes(out))
        val own = Fixtures.file("own.pdf")
        Pdf.PictureFile(PaperSize.ORIGINAL).use { it.add(Fixtures.photo(600, 900), dpi = 300); it.save(own) }
        // With ORIGINAL the page follows the picture: 600 px at 300 dpi is 2 inches, 144 points,
        // and 900 px is 216.
        assertEquals(144f to 216f, Pdf.pageSizes(own)[0])
    }

    @Test
    fun `each example document is one A4 page`() {
        // Styles 0, 1 and 2.
        for (style in 0..2) assertEquals(1, Pdf.pageCount(Pdf.example("خطة المشروع", "PROJECT BRIEF", style)))
    }

    @Test
    fun `exports pictures, text, Word, Excel and PowerPoint that read back`() {
        val folder = Fixtures.file("export").apply { mkdirs() }
        Exporters.images(three, folder, "doc", "png")
        // One PNG per page, named from the base name and the page number counted from 1.
        assertEquals(3, folder.listFiles { f -> f.name.endsWith(".png") }!!.size)
        // Over 1000 pixels across for a 595-point page, so pages are drawn well above 72 dpi.
        assertTrue(ImageIO.read(File(folder, "doc - 1.png")).width > 1000)
        Exporters.text("نص", Fixtures.file("t.txt"))
        assertEquals("نص", Fixtures.file("t.txt").readText())
        val docx = Fixtures.file("t.docx")
        // Each string is a page and each newline a paragraph; the second page's first paragraph
        // starts with a page break.
        Exporters.docx(listOf("Page one", "سطر عربي\nsecond"), docx)
        XWPFDocument(docx.inputStream()).use { document ->
            assertEquals(listOf("Page one", "سطر عربي", "second"), document.paragraphs.map { it.text })
            assertTrue(document.paragraphs[1].isPageBreak)
        }
        val xlsx = Fixtures.file("t.xlsx")
        Exporters.xlsx("a\nb", xlsx)
        // Each line becomes a row of the first sheet, so b is at row 1, column 0.
        XSSFWorkbook(xlsx).use { assertEquals("b", it.getSheetAt(0).getRow(1).getCell(0).stringCellValue) }
        val pptx = Fixtures.file("t.pptx")
        Exporters.pptx(three, pptx)
        // One slide per page.
        XMLSlideShow(pptx.inputStream()).use { assertEquals(3, it.slides.size) }
        assertFalse(Exporters.jpeg(Fixtures.photo(), 0.5f).isEmpty())
    }
}
