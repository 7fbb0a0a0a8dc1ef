/*
 * Implements PageCanvas by writing PDF content-stream operators on top of an existing page. The
 * constructor sets the page mapping and a y flip once, so fill and image both take y-down shown
 * coordinates. state caches the last opacity and blend mode so that they are emitted only on
 * change. image embeds each BufferedImage once through the shared identity map. on is the entry
 * point because it owns the stream's lifetime.
 */
package com.cylaza.desktop

import java.awt.Color
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.PathIterator
import java.awt.image.BufferedImage
import java.util.IdentityHashMap
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import org.apache.pdfbox.util.Matrix

/**
 * The [PageCanvas] on PDFBox. Everything is drawn into the [Pdf.shownSize]
 * frame, mapped onto the page with [Pdf.shownToPage], so it stays right-side
 * up however the page is rotated.
 */
internal class PdfCanvas(
    private val document: PDDocument,
    private val page: PDPage,
    private val stream: PDPageContentStream,
    private val pictures: IdentityHashMap<BufferedImage, PDImageXObject> =
        IdentityHashMap(),
) : PageCanvas {
    override val width: Float
    override val height: Float

    /**
     * -1 and null never match a real call, so the first state call always emits.
     */
    private var alpha = -1f
    private var multiplied: Boolean? = null

    init {
        val (w, h) = Pdf.shownSize(page)
        width = w.toFloat()
        height = h.toFloat()
        // Later cm operators act first on coordinates, so a shown point is flipped to y-up and
        // then mapped by shownToPage onto the page.
        stream.transform(Pdf.shownToPage(page))
        // Shown space is y-down; flip so it becomes pdfbox's y-up user space.
        stream.transform(Matrix(1f, 0f, 0f, -1f, 0f, height))
    }

    /** Emits a new graphics state only when opacity or blending changed. */
    private fun state(a: Float, multiply: Boolean) {
        if (a == alpha && multiply == multiplied) return
        alpha = a
        multiplied = multiply
        // Each call adds an ExtGState resource to the page, so the cache keeps that to one per
        // change.
        stream.setGraphicsStateParameters(
            PDExtendedGraphicsState().apply {
                nonStrokingAlphaConstant = a
                strokingAlphaConstant = a
                blendMode = if (multiply) BlendMode.MULTIPLY else BlendMode.NORMAL
            },
        )
    }

    override fun fill(shape: Shape, color: Color, multiply: Boolean) {
        // Colour alpha becomes the constant opacity (128 gives about 0.502), and the colour itself
        // is sent opaque.
        state(color.alpha / 255f, multiply)
        stream.setNonStrokingColor(Color(color.red, color.green, color.blue))
        val c = FloatArray(6)
        val trace = shape.getPathIterator(null)
        // cx and cy track the current point, which the quadratic promotion needs as its start.
        var cx = 0f
        var cy = 0f
        var drawn = false
        while (!trace.isDone) {
            when (trace.currentSegment(c)) {
                PathIterator.SEG_MOVETO -> {
                    stream.moveTo(c[0], c[1])
                    cx = c[0]; cy = c[1]
                }
                PathIterator.SEG_LINETO -> {
                    stream.lineTo(c[0], c[1])
                    cx = c[0]; cy = c[1]; drawn = true
                }
                PathIterator.SEG_QUADTO -> {
                    // Promote to the cubic the content stream speaks.
                    stream.curveTo(
                        cx + 2f / 3f * (c[0] - cx), cy + 2f / 3f * (c[1] - cy),
                        c[2] + 2f / 3f * (c[0] - c[2]), c[3] + 2f / 3f * (c[1] - c[3]),
                        c[2], c[3],
                    )
                    // For example, from (0,0) with control (3,3) to (6,0), the cubic controls are
                    // (2,2) and (4,2).
                    cx = c[2]; cy = c[3]; drawn = true
                }
                PathIterator.SEG_CUBICTO -> {
                    stream.curveTo(c[0], c[1], c[2], c[3], c[4], c[5])
                    cx = c[4]; cy = c[5]; drawn = true
                }
                PathIterator.SEG_CLOSE -> stream.closePath()
            }
            trace.next()
        }
        // A path of moves and closes alone leaves drawn false and is not filled.
        if (!drawn) return
        // The Java path's winding rule picks the PDF fill operator, so even-odd holes survive.
        if (trace.windingRule == PathIterator.WIND_EVEN_ODD) stream.fillEvenOdd() else stream.fill()
    }

    override fun image(
        image: BufferedImage,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        degrees: Float,
        multiply: Boolean,
    ) {
        state(1f, multiply)
        // Keys are by identity: the same object is embedded once per map, but an equal copy is
        // embedded again.
        val picture = pictures.getOrPut(image) {
            LosslessFactory.createFromImage(document, image)
        }
        // state is set before the save, so the restore returns to that opacity and the cache stays
        // true.
        stream.saveGraphicsState()
        // Rotate about the centre of the destination box.
        if (degrees != 0f) {
            stream.transform(
                Matrix(
                    AffineTransform.getRotateInstance(
                        Math.toRadians(degrees.toDouble()),
                        (x + w / 2).toDouble(),
                        (y + h / 2).toDouble(),
                    ),
                ),
            )
        }
        // Map the unit square onto the box, flipping y so the picture stands upright.
        stream.transform(Matrix(w, 0f, 0f, -h, x, y + h))
        // The picture fills the unit square, which the transform above stretches to w by h.
        stream.drawImage(picture, 0f, 0f, 1f, 1f)
        stream.restoreGraphicsState()
    }

    companion object {
        /** Opens a content stream on page [index], draws through it and closes
         *  it, so callers cannot leak one. [pictures] caches embedded images
         *  across calls. */
        fun on(
            document: PDDocument,
            index: Int,
            pictures: IdentityHashMap<BufferedImage, PDImageXObject> = IdentityHashMap(),
            draw: (PageCanvas) -> Unit,
        ) {
            // APPEND with compression and a context reset draws on top of the existing page
            // content.
            val page = document.getPage(index)
            PDPageContentStream(
                document,
                page,
                PDPageContentStream.AppendMode.APPEND,
                true,
                true,
            ).use { draw(PdfCanvas(document, page, it, pictures)) }
        }
    }
}
