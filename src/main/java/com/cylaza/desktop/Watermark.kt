/*
 * Paints a small free-tier badge, a white capsule holding the app icon and the wordmark, into the
 * bottom-right corner of a PDF page or a bitmap. draw works only through the PageCanvas it is
 * handed. stampPdf routes it through PdfCanvas.on for each page, and stamp routes it through a
 * PictureCanvas over a fresh copy of the image. Both entry points skip stamping for Pro licences
 * unless always is set, and the icon is read and scaled once, on first use.
 */
package com.cylaza.desktop

import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.File
import java.util.IdentityHashMap
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

/**
 * The free-tier mark: a small badge stamped in the corner of every page. Pro
 * builds ([Licensing.isPro]) carry no mark at all.
 *
 * The mark is the app's icon plus the "Scanoor" wordmark on a light capsule.
 * It is drawn through a [PageCanvas], either into the PDF page or onto a
 * bitmap through Graphics2D.
 */
object Watermark {

    /** The wordmark painted beside the logo. */
    const val NAME = "Scanoor"

    /** Whether a free-tier stamp should be applied. */
    val applies: Boolean get() = !Licensing.isPro()

    // Prepare the icon once at high resolution; it is scaled down to each page,
    // and a small source scaled UP would come out blurred.
    private val logo: BufferedImage? by lazy {
        // Any failure reading or scaling the icon leaves logo null, and draw then paints the
        // capsule and wordmark without it.
        runCatching {
            val src = ImageIO.read(Watermark::class.java.getResourceAsStream("/icon.png"))
            val size = 96
            val out = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            val g = out.createGraphics()
            g.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC,
            )
            g.drawImage(src, 0, 0, size, size, null)
            g.dispose()
            out
        }.getOrNull()
    }

    /** Draws the badge into [canvas]. The caller decides whether a mark is wanted. */
    internal fun draw(canvas: PageCanvas) {
        val w = canvas.width
        val h = canvas.height

        // The capsule scales with the page and sits in the bottom-right corner.
        val capH = max(14f, min(w, h) * 0.032f)
        val label = Typeset.block(NAME, Typeset.font(NAME, capH * 0.5f, bold = true))
        val pad = capH * 0.3f
        val logoSize = capH * 0.7f
        val gap = pad * 0.6f
        // The width covers the left pad, logo and gap (1.18 capH) before the label, and leaves
        // about 0.48 capH to the label's right.
        val capW = capH + label.width + pad * 2.2f

        val margin = capH * 0.6f
        val x = w - margin - capW
        val y = h - margin - capH

        // A mostly opaque white capsule with fully rounded ends.
        canvas.fill(RoundRectangle2D.Float(x, y, capW, capH, capH, capH), Color(255, 255, 255, 215))

        // The logo, vertically centred.
        val logoTop = y + capH * 0.15f
        logo?.let { canvas.image(it, x + pad, logoTop, logoSize, logoSize) }

        // The wordmark, in the app's own typeface.
        canvas.fill(
            Typeset.outline(label, x + pad + logoSize + gap, y + (capH - label.height) / 2),
            Color(20, 23, 28),
        )
    }

    /**
     * Stamps [source] into [target] by drawing the mark on every page. Pro
     * documents, and anything that fails to load or stamp, are copied through
     * untouched. Pass [always] to stamp regardless of licence.
     */
    fun stampPdf(source: File, target: File, always: Boolean = false) {
        // The Pro path still writes target, as a byte copy, so callers get an output file either
        // way.
        if (!applies && !always) { source.copyTo(target, overwrite = true); return }
        try {
            Loader.loadPDF(source).use { doc ->
                // One picture table, shared across every page.
                val pictures = IdentityHashMap<BufferedImage, PDImageXObject>()
                for (i in 0 until doc.numberOfPages) {
                    PdfCanvas.on(doc, i, pictures, ::draw)
                }
                doc.save(target)
            }
        } catch (failure: Exception) {
            // A load, draw or save failure falls back to copying the unstamped source over any
            // partly written target.
            source.copyTo(target, overwrite = true)
        }
    }

    /** Returns a stamped copy of an image. Used for image exports, which have no text to keep. */
    fun stamp(image: BufferedImage, always: Boolean = false): BufferedImage {
        if (!applies && !always) return image
        // Alpha is kept only when the source has it, so the copy matches the source's
        // transparency.
        val out = BufferedImage(
            image.width,
            image.height,
            if (image.colorModel.hasAlpha()) BufferedImage.TYPE_INT_ARGB
            else BufferedImage.TYPE_INT_RGB,
        )
        val g = out.createGraphics()
        // The original is copied in first so the badge lands on top of it.
        g.drawImage(image, 0, 0, null)
        draw(PictureCanvas(g, image.width, image.height))
        g.dispose()
        return out
    }
}
