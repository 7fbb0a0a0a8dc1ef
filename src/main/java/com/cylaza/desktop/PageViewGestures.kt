/*
 * Routes pointer input on a one-page canvas to a single gesture handler chosen by the tool, and
 * converts pixel positions into fractions of the canvas size before anything is stored. Freehand
 * tools collect points in the caller's live list and commit one stroke element on release.
 * Rectangle tools track the dragStart and dragNow states, then commit a box. Text tools answer
 * taps through callbacks, and every other tool selects, moves or resizes existing elements through
 * the model. The live, dragStart and dragNow states belong to the caller and are reset at the end
 * of each gesture.
 */
package com.cylaza.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import java.awt.image.BufferedImage
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The gesture map for the one-page edit canvas. Exactly one input system is live per tool:
 * draw/highlight, the rectangle family, text placement, text editing, or select/move/resize.
 */
internal suspend fun PointerInputScope.pageViewGestures(
    tool: EditTool,
    live: SnapshotStateList<Pair<Float, Float>>,
    model: EditorModel,
    colour: Int,
    index: Int,
    dragStart: MutableState<Offset?>,
    dragNow: MutableState<Offset?>,
    shape: PageElement.Kind,
    picture: State<BufferedImage?>,
    onAddText: (Float, Float) -> Unit,
    onEditWord: (PageWord, Int) -> Unit,
    words: MutableState<List<PageWord>>,
) {
    // Every stored coordinate is divided by these sizes, so a zero-sized canvas yields infinite or
    // NaN values.
    val w = size.width.toFloat()
    val h = size.height.toFloat()
    when (tool) {
        EditTool.DRAW, EditTool.HIGHLIGHT -> {
            detectDragGestures(
                onDragStart = { p ->
                    live.clear()
                    live.add(p.x / w to p.y / h)
                },
                onDrag = { change, _ ->
                    change.consume()
                    live.add((change.position.x / w) to (change.position.y / h))
                },
                onDragEnd = {
                    if (live.size > 1) {
                        // The size check drops single-point taps. For points (0.1, 0.2) and (0.3,
                        // 0.1), the box is x 0.1, y 0.1, width 0.2, height 0.1, while the strokes
                        // keep their absolute page fractions.
                        val xs = live.map { it.first }
                        val ys = live.map { it.second }
                        model.add(
                            PageElement(
                                page = index,
                                kind = if (tool == EditTool.DRAW) PageElement.Kind.DRAW else PageElement.Kind.HIGHLIGHT,
                                x = xs.min(),
                                y = ys.min(),
                                width = xs.max() - xs.min(),
                                height = ys.max() - ys.min(),
                                strokes = listOf(live.toList()),
                                color = if (tool == EditTool.HIGHLIGHT) 0xFFFFD600.toInt() else colour,
                                // Highlighter is a wide band; a pen line stays fine.
                                size = if (tool == EditTool.DRAW) 0.03f else 0.04f,
                            ),
                        )
                        // Adding a new mark leaves nothing selected.
                        model.selected = null
                    }
                    live.clear()
                },
            )
        }

        EditTool.WHITEOUT, EditTool.REDACT, EditTool.SHAPE -> {
            // The 6 threshold is in pixels and is checked before normalising, so a drag from (100,
            // 100) to (104, 103) is discarded.
            detectDragGestures(
                onDragStart = { p ->
                    dragStart.value = p
                    dragNow.value = p
                },
                onDrag = { change, _ ->
                    change.consume()
                    dragNow.value = change.position
                },
                onDragEnd = {
                    val a = dragStart.value
                    val b = dragNow.value
                    if (a != null && b != null && (abs(a.x - b.x) > 6 || abs(a.y - b.y) > 6)) {
                        // A line/arrow keeps its box un-normalised, so the stored line runs
                        // exactly from where the user pressed to where they let go.
                        val k = if (tool == EditTool.WHITEOUT) PageElement.Kind.WHITEOUT else if (tool == EditTool.REDACT) PageElement.Kind.REDACT else shape
                        // For a line, pressing at (200, 50) and releasing at (100, 80) stores left
                        // 200 and right 100, which gives a negative width. A rectangle from the
                        // same drag stores left 100, top 50, width 100 and height 30.
                        val straight = k == PageElement.Kind.LINE || k == PageElement.Kind.ARROW
                        val left = if (straight) a.x else min(a.x, b.x)
                        val top = if (straight) a.y else min(a.y, b.y)
                        val right = if (straight) b.x else max(a.x, b.x)
                        val bottom = if (straight) b.y else max(a.y, b.y)
                        // Whiteout coats with the local paper tone; white when no page image is loaded.
                        val tone = if (k == PageElement.Kind.WHITEOUT) {
                            picture.value?.let {
                                // The paper sample always uses the min/max-normalised box,
                                // whatever the order of the drag points.
                                EditorModel.paperColour(it, min(a.x, b.x) / w, min(a.y, b.y) / h, max(a.x, b.x) / w, max(a.y, b.y) / h)
                            } ?: 0xFFFFFFFF.toInt()
                        } else {
                            // Redact and shape boxes take the caller's colour unchanged.
                            colour
                        }
                        model.add(
                            PageElement(
                                page = index,
                                kind = k,
                                x = left / w,
                                y = top / h,
                                width = (right - left) / w,
                                height = (bottom - top) / h,
                                color = tone,
                                size = 0.03f,
                            ),
                        )
                        // Clearing the drag states afterwards also ends the caller's preview,
                        // whether or not a box was committed.
                        model.selected = null
                    }
                    dragStart.value = null
                    dragNow.value = null
                },
            )
        }

        EditTool.TEXT -> {
            // The tap point is handed over as page fractions; no element is created here.
            detectTapGestures(onTap = { onAddText(it.x / w, it.y / h) })
        }

        EditTool.EDIT_TEXT -> {
            // Tapping a word opens the inline editor; a tap on plain page does nothing.
            detectTapGestures(
                onTap = { p ->
                    val hit = words.value.firstOrNull { it.contains(p.x / w, p.y / h) }
                    if (hit != null) {
                        val bitmap = picture.value
                        // The word's own bounds are sampled, so the editor receives the paper tone
                        // behind that word.
                        val tone = bitmap?.let {
                            EditorModel.paperColour(it, hit.left, hit.top, hit.right, hit.bottom)
                        } ?: 0xFFFFFFFF.toInt()
                        // When words overlap, only the first matching word in the list is edited.
                        onEditWord(hit, tone)
                    }
                },
            )
        }

        else -> {
            // 0 = nothing grabbed, 1 = move, 2 = resize from the bottom-right corner.
            var mode = 0
            // The mode is captured by both lambdas: onDragStart sets it once per gesture and
            // onDrag reads it.
            detectDragGestures(
                onDragStart = { p ->
                    val nx = p.x / w
                    val ny = p.y / h
                    val hit = model.elements.lastOrNull { it.page == index && it.contains(nx, ny, 0.02f) }
                    model.selected = hit?.id
                    mode = 0
                    if (hit != null) {
                        // The record call runs once per grab, before any update of this gesture,
                        // and never when the press misses every element.
                        model.record()
                        val box = hit.box
                        // Hits use lastOrNull with a 0.02 margin, so the topmost element on this
                        // page wins. The corner zone shrinks for small boxes: a 0.2 × 0.1 box
                        // gives 0.038, so the resize zone reaches 0.053 from the bottom-right
                        // corner, while a 0.5 × 0.5 box is capped at 0.045, giving 0.06.
                        val corner = min(0.045f, 0.38f * min(box.width, box.height))
                        mode = if (abs(nx - (box.x + box.width)) < corner + 0.015f &&
                            abs(ny - (box.y + box.height)) < corner + 0.015f
                        ) 2 else 1
                    }
                },
                onDrag = { change, d ->
                    val e = model.elements.firstOrNull { it.id == model.selected } ?: return@detectDragGestures
                    change.consume()
                    val dx = d.x / w
                    val dy = d.y / h
                    if (mode == 1) {
                        // The element is looked up again on each event and moved by the per-event
                        // delta. The stroke points are shifted as well, because they hold page
                        // coordinates rather than offsets.
                        model.update(
                            e.copy(
                                x = e.x + dx,
                                y = e.y + dy,
                                strokes = e.strokes.map { s -> s.map { (px, py) -> (px + dx) to (py + dy) } },
                            ),
                        )
                    } else if (mode == 2) {
                        // A side never shrinks below 0.02 of the page; a line drawn right to left
                        // or upwards keeps its negative width or height, so it keeps its direction.
                        fun grown(side: Float, by: Float) = if (side < 0) min(-0.02f, side + by) else max(0.02f, side + by)
                        val nw = grown(e.width, dx)
                        // For example, a width of 0.2 with dx 0.05 gives nw 0.25 and a scale of
                        // 1.25, so a text size of 0.03 becomes 0.0375.
                        val scale = nw / e.width
                        // Text, images and signatures keep their aspect ratio while resizing.
                        val keeps = e.kind == PageElement.Kind.TEXT || e.kind == PageElement.Kind.IMAGE ||
                            e.kind == PageElement.Kind.SIGNATURE
                        // Other kinds resize their height freely from dy, under the same floor.
                        val nh = if (keeps) e.height * scale else grown(e.height, dy)
                        model.update(
                            e.copy(
                                width = nw,
                                height = nh,
                                size = if (e.kind == PageElement.Kind.TEXT) e.size * scale else e.size,
                            ),
                        )
                    }
                },
            )
        }
    }
}
