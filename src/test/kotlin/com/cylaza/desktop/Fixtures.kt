/*
 * Inputs the tests make for themselves: PDFs with real text, and photographs of a sheet of paper.
 */
package com.cylaza.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

object Fixtures {
    /**
     * Made once, when the object is first used, and shared by every test; names are not made
     * unique, so two tests asking for the same name write the same file.
     */
    val temp: File = Files.createTempDirectory("scanoor-test").toFile()

    /**
     * Only names a path inside temp; nothing is created.
     */
    fun file(name: String) = File(temp, name)

    /** A PDF whose page n (from 0) says "Page n+1 alpha beta" near its top, in real text. */
    fun textPdf(pages: Int = 3, name: String = "text.pdf", rotation: Int = 0): File {
        val target = file(name)
        PDDocument().use { document ->
            val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            repeat(pages) { index ->
                val page = PDPage(PDRectangle.A4).also { it.rotation = rotation }
                document.addPage(page)
                PDPageContentStream(document, page).use {
                    // PDF coordinates start at the bottom left, so y 740 on an A4 page 841.89
                    // points tall puts the baseline about 102 points, some 12%, from the top, 72
                    // points in from the left.
                    it.beginText(); it.setFont(font, 24f); it.newLineAtOffset(72f, 740f)
                    it.showText("Page ${index + 1} alpha beta"); it.endText()
                }
            }
            // Saved inside use, before the document is closed.
            document.save(target)
        }
        return target
    }

    /** A photo of a light sheet with dark lines of text on a darker table, turned a little. */
    fun photo(width: Int = 1200, height: Int = 1600, degrees: Double = 4.0, words: String = "SCANOOR"): BufferedImage {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(70, 55, 45)
        // The table is filled before the rotation, so it covers the whole image with no bare
        // corners.
        g.fillRect(0, 0, width, height)
        // Turns everything drawn afterwards about the image centre.
        g.transform(AffineTransform.getRotateInstance(Math.toRadians(degrees), width / 2.0, height / 2.0))
        // The sheet is 70% of the width with the 1.414 ratio of A-series paper; for 1200×1600 it
        // is 840×1188, starting at x 180 and y about 206.
        val sheetW = width * 0.7; val sheetH = sheetW * 1.414
        val left = (width - sheetW) / 2; val top = (height - sheetH) / 2
        g.color = Color(236, 234, 228)
        g.fill(java.awt.geom.Rectangle2D.Double(left, top, sheetW, sheetH))
        g.color = Color(25, 25, 30)
        // Text size follows the sheet: 840 / 12 = 70 for the default size.
        g.font = Font("DejaVu Sans", Font.BOLD, (sheetW / 12).toInt())
        g.drawString(words, (left + sheetW * 0.1).toFloat(), (top + sheetH * 0.15).toFloat())
        g.stroke = BasicStroke((sheetW / 120).toFloat())
        // Fourteen rules from 25% to 90% of the sheet height, 5% apart; their right ends cycle
        // through 90%, 80% and 70% of the sheet width.
        for (line in 0 until 14) {
            val y = top + sheetH * (0.25 + line * 0.05)
            g.drawLine((left + sheetW * 0.1).toInt(), y.toInt(), (left + sheetW * (0.9 - (line % 3) * 0.1)).toInt(), y.toInt())
        }
        g.dispose()
        return image
    }
}
