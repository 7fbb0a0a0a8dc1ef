/*
 * Every PDF operation of the program, on pdfbox: counting, measuring, drawing and reading pages,
 * and writing new files from old ones or from pictures and text. "Shown" means the crop box with
 * the page's rotation applied, in points, as a reader sees the page. Each call opens its files,
 * works and closes them again, so no document outlives the call that loaded it.
 */
package com.cylaza.desktop

import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.IdentityHashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.util.Matrix

/** The program's PDF work. */
object Pdf {

    /** Pages in [bytes]: 0 when a password locks them, negative when they are no PDF. */
    fun pageCount(bytes: ByteArray): Int = count { Loader.loadPDF(bytes) }

    fun pageCount(file: File): Int = count { Loader.loadPDF(file) }

    private fun count(open: () -> PDDocument): Int = try {
        open().use { it.numberOfPages }
    } catch (_: InvalidPasswordException) {
        0
    } catch (_: IOException) {
        -1
    }

    fun pageSizes(file: File): List<Pair<Float, Float>> =
        Loader.loadPDF(file).use { document -> document.pages.map(::shownSize) }

    /** The page as a reader sees it: a quarter-turned page trades width and height. */
    fun shownSize(page: PDPage): Pair<Float, Float> {
        val box = page.cropBox
        return if (turn(page) % 180 == 90) box.height to box.width else box.width to box.height
    }

    /** Maps shown, y-up coordinates onto the page's own user space, rotation and offset included. */
    fun shownToPage(page: PDPage): Matrix {
        val box = page.cropBox
        val x = box.lowerLeftX
        val y = box.lowerLeftY
        return when (turn(page)) {
            90 -> Matrix(0f, 1f, -1f, 0f, x + box.width, y)
            180 -> Matrix(-1f, 0f, 0f, -1f, x + box.width, y + box.height)
            270 -> Matrix(0f, -1f, 1f, 0f, x, y + box.height)
            else -> Matrix(1f, 0f, 0f, 1f, x, y)
        }
    }

    private fun turn(page: PDPage) = ((page.rotation % 360) + 360) % 360

    /** Page [page] drawn [width] pixels wide. */
    fun render(file: File, page: Int, width: Int): BufferedImage =
        Loader.loadPDF(file).use { document -> draw(document, page, width.toFloat()) }

    internal fun draw(document: PDDocument, index: Int, width: Float): BufferedImage {
        val (w, _) = shownSize(document.getPage(index))
        return PDFRenderer(document).renderImage(index, width / w, ImageType.RGB)
    }

    fun text(file: File, index: Int): String = Loader.loadPDF(file).use { document ->
        PDFTextStripper().apply { startPage = index + 1; endPage = index + 1 }.getText(document)
    }

    fun words(file: File, index: Int): List<PageWord> = Loader.loadPDF(file).use { document ->
        val page = document.getPage(index)
        val found = ArrayList<PageWord>()
        WordStripper(found, turn(page), page.cropBox.height, page.cropBox.width).apply {
            startPage = index + 1
            endPage = index + 1
            sortByPosition = true
        }.getText(document)
        found
    }

    /**
     * Each named page (every page when [pages] is null) becomes a JPEG of itself, [longSide]
     * pixels on its long side, after [draw] has had the picture. Nothing of the old content stays.
     */
    fun rasterize(
        source: File,
        target: File,
        longSide: Int,
        quality: Float,
        pages: Set<Int>? = null,
        draw: (Graphics2D, Int, BufferedImage) -> BufferedImage? = RasterizeNoOp,
    ) {
        Loader.loadPDF(source).use { document ->
            val renderer = PDFRenderer(document)
            val old = document.pages.toList()
            for ((index, page) in old.withIndex()) {
                if (pages != null && index !in pages) continue
                val (w, h) = shownSize(page)
                val picture = renderer.renderImage(index, longSide / max(w, h), ImageType.RGB)
                val g = picture.createGraphics()
                val drawn = draw(g, index, picture) ?: picture
                g.dispose()
                val flat = PDPage(PDRectangle(w, h))
                val image = JPEGFactory.createFromImage(document, Pictures.opaque(drawn), quality)
                PDPageContentStream(document, flat).use { it.drawImage(image, 0f, 0f, w, h) }
                document.pages.insertBefore(flat, page)
                document.pages.remove(page)
            }
            document.save(target)
        }
    }

    fun transform(source: File, target: File, change: (PDDocument) -> Unit) {
        Loader.loadPDF(source).use { document ->
            change(document)
            document.save(target)
        }
    }

    /** A new PDF of [pages] of [source], in that order. */
    fun pages(source: File, target: File, pages: List<Int>) {
        Loader.loadPDF(source).use { from ->
            PDDocument().use { out ->
                for (index in pages) out.importPage(from.getPage(index))
                out.save(target)
            }
        }
    }

    fun merge(files: List<File>, target: File) {
        val opened = ArrayList<PDDocument>()
        try {
            PDDocument().use { out ->
                for (file in files) {
                    val document = Loader.loadPDF(file).also { opened += it }
                    for (page in document.pages) out.importPage(page)
                }
                out.save(target)
            }
        } finally {
            opened.forEach { it.close() }
        }
    }

    /** Opens only with [password]. */
    fun protect(source: File, target: File, password: String) {
        Loader.loadPDF(source).use { document ->
            document.protect(
                StandardProtectionPolicy(password, password, AccessPermission()).apply { encryptionKeyLength = 256 },
            )
            document.save(target)
        }
    }

    /** [text] across every page, turned up the diagonal, shaped through [Typeset]. */
    fun watermarkText(source: File, target: File, text: String, opacity: Float, color: Color) {
        val ink = Color(color.red, color.green, color.blue, (opacity.coerceIn(0f, 1f) * 255).roundToInt())
        transform(source, target) { document ->
            for (index in 0 until document.numberOfPages) {
                PdfCanvas.on(document, index) { canvas ->
                    val w = canvas.width
                    val h = canvas.height
                    val trial = Typeset.block(text, Typeset.font(text, 100f, bold = true))
                    // The text spans about 70% of the page's diagonal.
                    val size = 100f * 0.7f * kotlin.math.hypot(w, h) / trial.width.coerceAtLeast(1f)
                    val block = Typeset.block(text, Typeset.font(text, size, bold = true))
                    val shape = Typeset.outline(block, (w - block.width) / 2, (h - block.height) / 2)
                    val angle = -Math.atan2(h.toDouble(), w.toDouble())
                    canvas.fill(AffineTransform.getRotateInstance(angle, w / 2.0, h / 2.0).createTransformedShape(shape), ink)
                }
            }
        }
    }

    /**
     * Re-encodes the pictures of [source] as JPEGs of at most [longSide] pixels at [quality];
     * returns the size written.
     */
    fun compress(source: File, target: File, longSide: Float, quality: Float): Long {
        Loader.loadPDF(source).use { document ->
            val done = IdentityHashMap<COSStream, PDImageXObject>()
            for (page in document.pages) {
                val resources = page.resources ?: continue
                for (name in resources.xObjectNames.toList()) {
                    val image = resources.getXObject(name) as? PDImageXObject ?: continue
                    if (image.isStencil || image.cosObject.containsKey(COSName.SMASK)) continue
                    val made = done.getOrPut(image.cosObject) {
                        val picture = image.image
                        val scale = min(1f, longSide / max(picture.width, picture.height))
                        val fitted = if (scale < 1f) {
                            com.cylaza.desktop.imaging.Raster.resized(
                                picture,
                                max(1, (picture.width * scale).roundToInt()),
                                max(1, (picture.height * scale).roundToInt()),
                            )
                        } else picture
                        JPEGFactory.createFromImage(document, Pictures.forJpeg(fitted), quality)
                    }
                    resources.put(name, made)
                }
            }
            document.save(target)
        }
        return target.length()
    }

    /** Steps down in size and quality until [target] fits in [bytes]; leaves the smallest try otherwise. */
    fun compressTo(source: File, target: File, bytes: Long): Long {
        val steps = listOf(2400f to .8f, 2000f to .7f, 1600f to .6f, 1300f to .5f, 1000f to .4f, 800f to .3f, 600f to .25f)
        var smallest: ByteArray? = null
        for ((side, quality) in steps) {
            val size = compress(source, target, side, quality)
            if (smallest == null || size < smallest.size) smallest = target.readBytes()
            if (size <= bytes) return size
        }
        val best = checkNotNull(smallest)
        target.writeBytes(best)
        return best.size.toLong()
    }

    /** A PDF of pictures, one a page, each fitted on [paper]. */
    class PictureFile(private val paper: PaperSize) : Closeable {
        private val document = PDDocument()

        /** [dpi] sizes an ORIGINAL page; 0 means unknown, and the long side is then an A4's. */
        fun add(image: BufferedImage, dpi: Int = 0) {
            val (pageW, pageH) = if (paper == PaperSize.ORIGINAL) {
                val scale = if (dpi > 0) 72f / dpi else PaperSize.A4.height / max(image.width, image.height)
                image.width * scale to image.height * scale
            } else if (image.width > image.height) {
                paper.height to paper.width
            } else {
                paper.width to paper.height
            }
            val fit = min(pageW / image.width, pageH / image.height)
            val w = image.width * fit
            val h = image.height * fit
            val page = PDPage(PDRectangle(pageW, pageH))
            document.addPage(page)
            val picture = JPEGFactory.createFromImage(document, Pictures.forJpeg(image), 0.85f)
            PDPageContentStream(document, page).use { it.drawImage(picture, (pageW - w) / 2, (pageH - h) / 2, w, h) }
        }

        fun save(target: File) = document.save(target)

        override fun close() = document.close()
    }

    fun fromImages(images: List<BufferedImage>, target: File, paper: PaperSize) {
        PictureFile(paper).use { file ->
            images.forEach { file.add(it) }
            file.save(target)
        }
    }

    /** [text] set on A4 pages, at least one. */
    fun textPdf(text: String): ByteArray {
        val margin = 56f
        val (w, h) = PaperSize.A4.width to PaperSize.A4.height
        val font = Typeset.font(text, 12f)
        val block = Typeset.block(text, font, w - 2 * margin)
        val perPage = max(1, ((h - 2 * margin) / block.lineHeight.coerceAtLeast(1f)).toInt())
        return PDDocument().use { document ->
            val chunks = block.lines.chunked(perPage).ifEmpty { listOf(emptyList()) }
            for (lines in chunks) {
                document.addPage(PDPage(PDRectangle(w, h)))
                val part = Typeset.Block(lines, block.width, block.lineHeight * lines.size, block.lineHeight)
                PdfCanvas.on(document, document.numberOfPages - 1) { canvas ->
                    canvas.fill(Typeset.outline(part, margin, margin, w - 2 * margin), Color.BLACK)
                }
            }
            bytes(document)
        }
    }

    /** One A4 page for an example document: a coloured band with [label] and [headline] below it. */
    fun example(headline: String, label: String, style: Int): ByteArray {
        val (w, h) = PaperSize.A4.width to PaperSize.A4.height
        val band = listOf(Color(0x12, 0x7A, 0x74), Color(0x2E, 0x66, 0xD6), Color(0xC2, 0x62, 0x1B))[style.mod(3)]
        return PDDocument().use { document ->
            document.addPage(PDPage(PDRectangle(w, h)))
            PdfCanvas.on(document, 0) { canvas ->
                canvas.fill(java.awt.geom.Rectangle2D.Float(0f, 0f, w, 160f), band)
                val tag = Typeset.block(label, Typeset.font(label, 14f, bold = true))
                canvas.fill(Typeset.outline(tag, 48f, 70f, w - 96f), Color.WHITE)
                val big = Typeset.block(headline, Typeset.font(headline, 34f, bold = true), w - 96f)
                canvas.fill(Typeset.outline(big, 48f, 220f, w - 96f), Color(0x10, 0x22, 0x2C))
                for (line in 0 until 8) {
                    canvas.fill(java.awt.geom.Rectangle2D.Float(48f, 420f + line * 34f, w - 96f - (line % 3) * 60f, 10f), Color(0xE0, 0xE6, 0xEA))
                }
            }
            bytes(document)
        }
    }

    private fun bytes(document: PDDocument): ByteArray =
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
}
