/*
 * Writes a document's content out in other formats: JPEG bytes, one picture per page, plain text,
 * and Word, Excel and PowerPoint files through Apache POI. Pictures of pages carry the free-tier
 * mark through Watermark.stamp; the text formats carry the text alone.
 */
package com.cylaza.desktop

import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.roundToInt
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.poi.sl.usermodel.PictureData
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument

/** Export formats. */
object Exporters {

    /** [image] as JPEG bytes at [quality] (0 to 1), grey when its colours carry nothing. */
    fun jpeg(image: BufferedImage, quality: Float): ByteArray {
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val out = ByteArrayOutputStream()
        try {
            ImageIO.createImageOutputStream(out).use { stream ->
                writer.output = stream
                val param = writer.defaultWriteParam.apply {
                    compressionMode = ImageWriteParam.MODE_EXPLICIT
                    compressionQuality = quality.coerceIn(0f, 1f)
                }
                writer.write(null, IIOImage(Pictures.forJpeg(image), null, null), param)
            }
        } finally {
            writer.dispose()
        }
        return out.toByteArray()
    }

    /** One stamped picture file per page of [source] in [folder], named "[name] - n.[format]". */
    fun images(source: File, folder: File, name: String, format: String) {
        folder.mkdirs()
        Loader.loadPDF(source).use { document ->
            for (index in 0 until document.numberOfPages) {
                val page = Watermark.stamp(pageImage(document, index))
                val target = File(folder, "$name - ${index + 1}.$format")
                if (format == "png") ImageIO.write(page, "png", target)
                else target.writeBytes(jpeg(page, 0.9f))
            }
        }
    }

    /** A page at about 150 dpi, from the document already open. */
    private fun pageImage(document: PDDocument, index: Int): BufferedImage {
        val (w, _) = Pdf.shownSize(document.getPage(index))
        return Pdf.draw(document, index, (w * 150f / 72f).roundToInt().toFloat())
    }

    fun text(text: String, target: File) = target.writeText(text, Charsets.UTF_8)

    /** A page break between [pages]; a paragraph per line, right to left where it is Arabic. */
    fun docx(pages: List<String>, target: File) {
        XWPFDocument().use { document ->
            pages.forEachIndexed { index, page ->
                page.split('\n').forEachIndexed { at, line ->
                    val paragraph = document.createParagraph()
                    if (index > 0 && at == 0) paragraph.isPageBreak = true
                    if (line.any { it in '\u0600'..'\u06FF' }) {
                        paragraph.alignment = ParagraphAlignment.RIGHT
                        paragraph.ctp.addNewPPr().addNewBidi()
                    }
                    paragraph.createRun().setText(line)
                }
            }
            target.outputStream().use(document::write)
        }
    }

    /** A row per line. */
    fun xlsx(text: String, target: File) {
        XSSFWorkbook().use { book ->
            val sheet = book.createSheet("Text")
            text.split('\n').forEachIndexed { index, line -> sheet.createRow(index).createCell(0).setCellValue(line) }
            target.outputStream().use(book::write)
        }
    }

    /** A slide per page, each showing the page's stamped picture. */
    fun pptx(source: File, target: File) = Loader.loadPDF(source).use { document ->
        val sizes = document.pages.map(Pdf::shownSize)
        XMLSlideShow().use { show ->
            val (w, h) = sizes.firstOrNull() ?: (PaperSize.A4.width to PaperSize.A4.height)
            show.pageSize = java.awt.Dimension(w.roundToInt(), h.roundToInt())
            for (index in sizes.indices) {
                val picture = show.addPicture(jpeg(Watermark.stamp(pageImage(document, index)), 0.9f), PictureData.PictureType.JPEG)
                show.createSlide().createPicture(picture).anchor = Rectangle(0, 0, w.roundToInt(), h.roundToInt())
            }
            target.outputStream().use(show::write)
        }
    }
}
