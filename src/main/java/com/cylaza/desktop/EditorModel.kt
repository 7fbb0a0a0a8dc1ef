/*
 * Holds the pending edits for one PDF in Compose state, namely the placed elements and the
 * per-page looks, along with a bounded undo/redo history, and bakes them into the file on save.
 * Every edit calls record() to take a snapshot before it mutates anything, and undo and redo move
 * snapshots between two stacks. save() splits the changed pages into those that must be rasterised
 * (they carry a look or a redaction) and those drawn as vector content. It chains temporary files
 * through Pdf.rasterize and then Pdf.transform, writes the result to the Library, and then clears
 * all pending state. The companion's draw resolves page-fraction geometry against whichever
 * PageCanvas it is given, so both save paths share it.
 */
package com.cylaza.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.cylaza.desktop.PageElement.Kind
import com.cylaza.desktop.imaging.Picture
import com.cylaza.desktop.imaging.ScanLooks
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.io.File
import java.util.IdentityHashMap
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

/**
 * The working document of the editor: the elements placed on its pages, the
 * per-page looks and the undo history. Edits are not applied to the PDF until
 * [save].
 */
class EditorModel(val id: String) {
    /**
     * A getter, so Library.file is called again on every read rather than cached.
     */
    val file get() = Library.file(id)

    /**
     * Read from the file once at construction, then refreshed only by save, structural and
     * reloaded.
     */
    var pageCount by mutableStateOf(Pdf.pageSizes(file).size)
        private set
    /**
     * Only save, structural and reloaded increment this; edits to elements or looks never do.
     */
    var version by mutableStateOf(0)   // bumped whenever the file is rewritten
        private set

    /**
     * Elements hold page-fraction geometry and a page index; all of them are discarded after a
     * successful save.
     */
    val elements = mutableStateListOf<PageElement>()
    /** Per-page looks that should be applied on the next save. */
    var looks: Map<Int, PageLook> by mutableStateOf(emptyMap())
    /**
     * Holds an element id; restore, save and removing that element reset it to null.
     */
    var selected: String? by mutableStateOf(null)
    /**
     * Set by record, update, setLook and restore; only save clears it, including its early return
     * when there is nothing to write.
     */
    var dirty by mutableStateOf(false)
        private set

    /** One step of history: the element list and the page looks as they stood. */
    private fun snapshot() = elements.toList() to looks
    /**
     * Both deques keep their newest step at the end.
     */
    private val undo = ArrayDeque<Pair<List<PageElement>, Map<Int, PageLook>>>()
    private val redo = ArrayDeque<Pair<List<PageElement>, Map<Int, PageLook>>>()
    /**
     * canUndo and canRedo read plain deques that Compose does not observe, so this counter is the
     * observable signal that the history moved.
     */
    var undoCount by mutableStateOf(0)   // bumped on every change to the history
        private set
    val canUndo get() = undo.isNotEmpty()
    val canRedo get() = redo.isNotEmpty()

    // --- History -------------------------------------------------------------

    /** Snapshot the state about to be edited as one undo step; the oldest step
     *  is dropped past 60, and the redo history is cleared. */
    fun record() {
        // Must run before the mutation, so the step holds the state being left; callers that
        // record afterwards would undo to the edited state.
        undo.addLast(snapshot())
        // Caps history at 60 steps: the 61st record drops the oldest.
        if (undo.size > 60) undo.removeFirst()
        // Any new edit invalidates the redo chain.
        redo.clear()
        dirty = true
        undoCount++
    }

    fun undo() {
        // With nothing to undo it returns without touching redo, dirty or the counter.
        val previous = undo.removeLastOrNull() ?: return
        // The present state goes onto redo so redo() can come back to it.
        redo.addLast(snapshot())
        restore(previous)
        undoCount++
    }

    fun redo() {
        val next = redo.removeLastOrNull() ?: return
        undo.addLast(snapshot())
        restore(next)
        undoCount++
    }

    private fun restore(state: Pair<List<PageElement>, Map<Int, PageLook>>) {
        // Clearing and refilling keeps the same observable list instance that the UI already
        // holds.
        elements.clear(); elements.addAll(state.first)
        looks = state.second
        // The selected id may not exist in the restored list.
        selected = null
        dirty = true
    }

    fun add(element: PageElement) {
        record()
        elements += element
        selected = element.id
    }

    fun update(element: PageElement, recordUndo: Boolean = false) {
        // An unknown id returns before recording, so no empty undo step is created.
        val i = elements.indexOfFirst { it.id == element.id }
        if (i < 0) return
        // With recordUndo false the change folds into the last recorded step, so a run of updates
        // undoes as one.
        if (recordUndo) record()
        elements[i] = element
        dirty = true
    }

    fun remove(id: String) {
        record()
        elements.removeAll { it.id == id }
        if (selected == id) selected = null
    }

    /** Store — or clear (null) — a page's look, so it reaches the next [save].
     *  Recorded as one undo step unless [recordUndo] is false. */
    fun setLook(page: Int, look: PageLook?, recordUndo: Boolean = true) {
        // setLook records by default, the opposite of update.
        if (recordUndo) record()
        // Null removes the page's entry; building a new map keeps earlier snapshots unchanged.
        looks = if (look == null) looks - page else looks + (page to look)
        dirty = true
    }

    /** Pages a save has to write: the ones carrying elements and the ones with
     *  a look. */
    private val changedPages get() = elements.map { it.page }.toSet() + looks.keys

    // --- Persistence ---------------------------------------------------------

    /** Bake the pending edits — elements and page looks — into the PDF and
     *  write it back to the document.
     *
     *  Only the changed pages are touched. Pages carrying a look or a redaction
     *  are rasterised; pages carrying only other elements are drawn in place. */
    fun save() {
        // Pages outside the document are dropped: an element on page 5 of a 3-page file is never
        // written and is still cleared below.
        val dirtyPages = changedPages.filter { it in 0 until pageCount }.toSet()
        // Nothing to write, so pending state and history are discarded without touching the file,
        // pageCount or version.
        if (dirtyPages.isEmpty()) { elements.clear(); looks = emptyMap(); undo.clear(); redo.clear(); undoCount++; dirty = false; return }

        // Fixed copies, so the rasterising callback reads stable values.
        val all = elements.toList()
        val styles = looks                           // snapshot — state reads off the canvas
        // Only a page whose pixels actually change is rasterised.
        val pixels = dirtyPages.filterTo(mutableSetOf()) { page ->
            styles[page] != null || all.any { it.page == page && it.kind == Kind.REDACT }
        }
        // Every temporary file is collected here and deleted in finally whether or not the save
        // succeeds.
        val staged = mutableListOf<File>()
        try {
            // Each stage reads the previous stage's output, so the vector pass draws over the
            // rasterised result.
            var current = file
            if (pixels.isNotEmpty()) {
                val out = File.createTempFile("edit", ".pdf").also { staged += it }
                // Only the pages in pixels reach the callback, and the image it returns replaces
                // that page.
                Pdf.rasterize(current, out, 2000, 0.9f, pixels) { _, pageIndex, image ->
                    // The page's look is applied first, then its elements are drawn on top.
                    val page = styles[pageIndex]?.let { look ->
                        ScanLooks.apply(
                            Picture.of(image), look.look, look.adjustments
                        ).toImage() ?: image
                    } ?: image
                    // Elements are drawn onto the rasterised image, so redactions become part of
                    // the pixels.
                    val g = page.createGraphics()
                    draw(PictureCanvas(g, page.width, page.height), all.filter { it.page == pageIndex })
                    g.dispose()
                    page
                }
                current = out
            }
            // Changed pages that were not rasterised; if every changed page was rasterised, the
            // transform pass is skipped.
            val annotated = dirtyPages - pixels
            if (annotated.isNotEmpty()) {
                val out = File.createTempFile("edit", ".pdf").also { staged += it }
                Pdf.transform(current, out) { doc ->
                    val images = IdentityHashMap<BufferedImage, PDImageXObject>()
                    for (pageIndex in annotated) {
                        PdfCanvas.on(doc, pageIndex, images) { canvas ->
                            draw(canvas, all.filter { it.page == pageIndex })
                        }
                    }
                }
                current = out
            }
            // If anything throws before this line, the document is left unchanged and the pending
            // edits below are kept.
            Library.savePdf(id, current.readBytes())
        } finally {
            staged.forEach { it.delete() }
        }
        // Pending state is reset only after the write succeeded.
        elements.clear()
        looks = emptyMap()
        undo.clear(); redo.clear()
        undoCount++
        selected = null
        dirty = false
        // Page count is re-read from the rewritten file.
        pageCount = Pdf.pageSizes(file).size
        version++
    }

    /** A structural operation that rewrites the file from the document into a
     *  temporary one. It runs over the saved file, so a dirty document is saved
     *  first. */
    fun structural(change: (File, File) -> Unit) {
        // Saving first means change sees the pending edits, and they are then gone from the model.
        if (dirty) save()
        // change receives the current file and an empty temporary file, and whatever it writes
        // there replaces the document; the temporary file is deleted even if change throws.
        File.createTempFile("pages", ".pdf").also { try { change(file, it); Library.savePdf(id, it.readBytes()) } finally { it.delete() } }
        pageCount = Pdf.pageSizes(file).size
        version++
    }

    /** Report that the document has been rewritten underneath us. */
    fun reloaded() {
        // Pending elements, looks and history are left as they are.
        pageCount = Pdf.pageSizes(file).size
        version++
    }

    companion object {
        /**
         * An explicit alpha replaces the high byte: 0x80FF0000 gives alpha 128, while alpha = 255
         * gives opaque red (255, 0, 0).
         */
        private fun colour(argb: Int, alpha: Int? = null): Color {
            val a = alpha ?: (argb ushr 24)
            return Color((argb shr 16) and 0xff, (argb shr 8) and 0xff, argb and 0xff, a)
        }

        /**
         * Draw the elements placed on one page. Coordinates are fractions of the
         * page, so the geometry is resolved against whatever size the canvas has.
         */
        internal fun draw(canvas: PageCanvas, elements: List<PageElement>) {
            val W = canvas.width; val H = canvas.height
            for (element in elements) {
                val box = element.box
                // Fractions scale by canvas size: x 0.1 and width 0.5 on a 600-wide canvas give x
                // 60 and width 300.
                val bounds = Rectangle2D.Float(box.x * W, box.y * H, box.width * W, box.height * H)
                // Rotation is in degrees about the box centre; zero skips the transform entirely.
                val turn = if (element.rotation != 0f)
                    AffineTransform.getRotateInstance(Math.toRadians(element.rotation.toDouble()), bounds.centerX, bounds.centerY)
                else null
                fun turned(shape: Shape): Shape = turn?.createTransformedShape(shape) ?: shape
                val ink = colour(element.color)
                // The pen is 12% of size × W, at least 0.6: size 0.02 on W 600 gives 1.44.
                val line = BasicStroke((element.size * W * .12f).coerceAtLeast(.6f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                // Start and end points for LINE and ARROW, taken from the element's own
                // coordinates rather than the box.
                val x0 = element.x * W; val y0 = element.y * H
                val x1 = element.right * W; val y1 = element.bottom * H

                fun stroke(x0: Float, y0: Float, x1: Float, y1: Float) =
                    canvas.fill(turned(line.createStrokedShape(Line2D.Float(x0, y0, x1, y1))), ink)

                when (element.kind) {
                    // The text is set as a wrapped paragraph and filled as outlines.
                    Kind.TEXT -> {
                        val font = Typeset.font(element.text, element.size * W, element.bold)
                        // The wrap width is kept at least 1 so a degenerate box still lays out.
                        val block = Typeset.block(element.text, font, bounds.width.coerceAtLeast(1f))
                        canvas.fill(turned(Typeset.outline(block, bounds.x, bounds.y, bounds.width)), ink)
                    }
                    // Images pass the rotation to the canvas rather than through turned.
                    Kind.IMAGE -> element.image?.let { canvas.image(it, bounds.x, bounds.y, bounds.width, bounds.height, element.rotation) }

                    Kind.RECTANGLE -> {
                        // Filled uses the rectangle itself; otherwise only its stroked outline is
                        // filled.
                        val shape: Shape = if (element.filled) bounds else line.createStrokedShape(bounds)
                        canvas.fill(turned(shape), ink)
                    }
                    Kind.ELLIPSE -> {
                        val shape: Shape = Ellipse2D.Float(bounds.x, bounds.y, bounds.width, bounds.height)
                        val drawn = if (element.filled) shape else line.createStrokedShape(shape)
                        canvas.fill(turned(drawn), ink)
                    }
                    Kind.LINE -> stroke(x0, y0, x1, y1)
                    Kind.ARROW -> {
                        stroke(x0, y0, x1, y1)
                        // A head is two more strokes pointing back up the line.
                        val angle = Math.atan2((y1 - y0).toDouble(), (x1 - x0).toDouble())
                        // The head is four pen widths long: a 1.44 pen gives 5.76.
                        val head = line.lineWidth * 4f
                        // Each side is 0.5 radian off the line; subtracting cos and sin from the
                        // tip points it back toward the start.
                        for (side in listOf(-.5, .5)) {
                            val a = angle + side
                            stroke(x1, y1, (x1 - head * kotlin.math.cos(a)).toFloat(), (y1 - head * kotlin.math.sin(a)).toFloat())
                        }
                    }
                    // Each stroke is its own path, outlined with the element's pen.
                    Kind.DRAW -> element.strokes.forEach { points ->
                        if (points.size >= 2) {
                            val path = Path2D.Float()
                            path.moveTo(points[0].first * W, points[0].second * H)
                            points.drop(1).forEach { path.lineTo(it.first * W, it.second * H) }
                            val shape = line.createStrokedShape(path)
                            canvas.fill(turned(shape), ink)
                        }
                    }
                    // A highlighter is a flat, wide, see-through stroke laid over
                    // the text.
                    Kind.HIGHLIGHT -> element.strokes.forEach { points ->
                        if (points.size >= 2) {
                            val path = Path2D.Float()
                            path.moveTo(points[0].first * W, points[0].second * H)
                            points.drop(1).forEach { path.lineTo(it.first * W, it.second * H) }
                            // The band is 60% of size × W, five times the normal pen, with butt
                            // caps so its ends stay square.
                            val band = BasicStroke(element.size * W * .6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND)
                            // Alpha 110 lets the content show through the highlighter.
                            canvas.fill(turned(band.createStrokedShape(path)), colour(element.color, alpha = 110), true)
                        }
                    }
                    // A solid, opaque block in the element's colour.
                    Kind.WHITEOUT -> canvas.fill(turned(bounds), colour(element.color, alpha = 255))
                    // A solid black block over the content.
                    Kind.REDACT ->
                        canvas.fill(turned(bounds), Color.BLACK)
                    // A tick mark.
                    Kind.CHECK -> {
                        val shape = Path2D.Float()
                        // The tick runs from the left middle down to 40% across the bottom, then
                        // up to the top-right corner.
                        shape.moveTo(bounds.x, bounds.y + bounds.height / 2)
                        shape.lineTo(bounds.x + bounds.width * 0.4f, bounds.y + bounds.height)
                        shape.lineTo(bounds.x + bounds.width, bounds.y)
                        canvas.fill(turned(line.createStrokedShape(shape)), ink)
                    }
                    Kind.CROSS -> {
                        // The two box diagonals.
                        stroke(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height)
                        stroke(bounds.x + bounds.width, bounds.y, bounds.x, bounds.y + bounds.height)
                    }
                    // Drawn from the signature's own pixels.
                    Kind.SIGNATURE -> element.image?.let { canvas.image(it, bounds.x, bounds.y, bounds.width, bounds.height, element.rotation, true) }
                }
            }
        }

        /**
         * How large [text] sets on a page: the wrapped paragraph, as width and
         * height fractions — the widest line plus a caret's breathing room.
         * [maxWidth] is the page fraction a block may reach before wrapping.
         */
        fun measure(
            text: String, size: Float, bold: Boolean, pageW: Float, pageH: Float,
            maxWidth: Float = 0.85f,
        ): Pair<Float, Float> {
            val font = Typeset.font(text, size * pageW, bold)
            // Unwrapped width plus 30% of the font size as room: with font 12 (size 0.02 on pageW
            // 600) and text 100 wide, that is 103.6.
            val unwrapped = Typeset.block(text, font).width + size * pageW * .3f
            // Capped at maxWidth of the page: 0.85 × 600 = 510, so 103.6 stays as it is.
            val wrapping = unwrapped.coerceAtMost(maxWidth * pageW)
            val block = Typeset.block(text, font, wrapping)
            // The width is returned as the capped wrap width, not the widest laid-out line: 103.6
            // / 600 ≈ 0.173.
            return wrapping / pageW to block.height / pageH
        }

        /**
         * The paper colour around a region of the page, sampled just outside its
         * edges. The brighter half of the samples is averaged, so ruled lines and
         * ink do not tint the result.
         */
        fun paperColour(page: BufferedImage, left: Float, top: Float, right: Float, bottom: Float): Int {
            // Edges are clamped into the image so getRGB never reads out of bounds.
            val x0 = (left * page.width).toInt().coerceIn(0, page.width - 1)
            val x1 = (right * page.width).toInt().coerceIn(0, page.width - 1)
            val y0 = (top * page.height).toInt().coerceIn(0, page.height - 1)
            val y1 = (bottom * page.height).toInt().coerceIn(0, page.height - 1)
            val samples = ArrayList<Int>()
            // About 20 samples along each horizontal edge, with a step of at least 1 for narrow
            // regions.
            val step = maxOf(1, (x1 - x0) / 20)
            for (x in x0..x1 step step) {
                // Samples are taken two pixels outside the top and bottom edges, clamped to the
                // image.
                samples += page.getRGB(x, (y0 - 2).coerceAtLeast(0))
                samples += page.getRGB(x, (y1 + 2).coerceAtMost(page.height - 1))
            }
            val yStep = maxOf(1, (y1 - y0) / 10)
            for (y in y0..y1 step yStep) {
                samples += page.getRGB((x0 - 2).coerceAtLeast(0), y)
                samples += page.getRGB((x1 + 2).coerceAtMost(page.width - 1), y)
            }
            // Only reached when left lies right of right and top below bottom, which leaves both
            // ranges empty.
            if (samples.isEmpty()) return Color.WHITE.rgb
            // Sorting by r + g + b and keeping the upper half discards the darker samples.
            val brightest = samples.sortedBy { c -> ((c shr 16) and 0xff) + ((c shr 8) and 0xff) + (c and 0xff) }
                .takeLast(maxOf(1, samples.size / 2))
            val r = brightest.sumOf { (it shr 16) and 0xff } / brightest.size
            val g = brightest.sumOf { (it shr 8) and 0xff } / brightest.size
            val b = brightest.sumOf { it and 0xff } / brightest.size
            // The result is always fully opaque.
            return (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }
    }
}
