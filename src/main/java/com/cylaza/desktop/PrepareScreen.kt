/*
 * The Prepare cover, where scans, pictures and photographed PDFs arrive: a strip of the pages,
 * the current page with its corners to drag, turns and removal, the look applied to a preview
 * worked out off the interface thread, the name and the paper, and saving them as one PDF through
 * Pipeline.makePdf into the library.
 */
package com.cylaza.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.RotateLeft
import androidx.compose.material.icons.automirrored.outlined.RotateRight
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.cylaza.desktop.ai.DocRes
import com.cylaza.desktop.imaging.CapturedPage
import com.cylaza.desktop.imaging.Pipeline
import com.cylaza.desktop.imaging.PrepareOptions
import com.cylaza.desktop.imaging.Pt
import com.cylaza.desktop.imaging.Raster
import com.cylaza.desktop.imaging.ScanLook
import com.cylaza.desktop.imaging.ScanMode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Where a saved document goes next: the text tool for a TEXT scan, the editor for the rest. */
internal fun AppState.openSaved(record: DocumentRecord, mode: ScanMode) {
    // Only a TEXT scan goes to the OCR tool, and it goes by the record's id; every other mode, ID
    // cards and photos included, opens the saved record in the editor.
    if (mode == ScanMode.TEXT) launch(ToolIntent.OCR, record.id) else openDocument(record)
}

/** Saves [pages] as one PDF in the library, as the Prepare screen does. */
internal suspend fun savePrepared(
    pages: List<CapturedPage>,
    mode: ScanMode,
    options: PrepareOptions,
    name: String,
    lights: Map<Long, DocRes.LightMaps> = emptyMap(),
    levels: Map<Long, Double> = emptyMap(),
    cancelled: () -> Boolean = { false },
    progress: (Int, Int) -> Unit = { _, _ -> },
): DocumentRecord {
    // The temporary PDF is deleted in the finally block whether makePdf throws, Library.add
    // throws, or both succeed, so a failed or cancelled save leaves no file behind.
    val out = File.createTempFile("prepared", ".pdf")
    try {
        // The page work runs on the Default dispatcher, so the caller's thread stays free;
        // cancelled and progress are passed through to makePdf unchanged.
        withContext(Dispatchers.Default) { Pipeline.makePdf(pages, mode, options, out, lights, levels, cancelled, progress) }
        return Library.add(out, name)
    } finally {
        out.delete()
    }
}

/**
 * Holds the editable page list, the chosen page, the look, the name and the paper, and recomputes
 * the preview of the chosen page on a background thread. Saving either stores the untouched
 * original file or builds a new PDF from the pages. Both paths end in onSaved, which empties the
 * list before closing the cover.
 */
@Composable
internal fun PrepareScreen(state: AppState, cover: Cover.Prepare) {
    // The list is a fresh copy of cover.pages, so edits here replace items in it and leave the
    // cover's own list alone; keying on cover gives a new cover a new list.
    val pages = remember(cover) { mutableStateListOf(*cover.pages.toTypedArray()) }
    val current = remember(cover) { mutableIntStateOf(0) }
    // Unlike the pages, look and paper are not keyed on cover, so a new cover shown by this same
    // composable keeps the last look and paper chosen.
    val look = remember { mutableStateOf(if (cover.mode == ScanMode.PHOTO) ScanLook.NATURAL else ScanLook.PDF_AI) }
    val name = remember(cover) {
        // Without a name from the cover, the default is the mode's label plus the date and time as
        // year-month-day then hours.minutes; the English locale keeps the digits Western whatever
        // the interface language.
        mutableStateOf(cover.name ?: (L(cover.mode.raw) + " " + SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.ENGLISH).format(Date())))
    }
    var paper by remember { mutableStateOf(PaperSize.ORIGINAL) }
    var leaving by remember { mutableStateOf(false) }
    // Both maps are concurrent because the preview fills them from the Default dispatcher.
    // savePrepared reads them later, and keying on cover empties them for a new cover.
    val levels = remember(cover) { ConcurrentHashMap<Long, Double>() }
    val lights = remember(cover) { ConcurrentHashMap<Long, DocRes.LightMaps>() }

    // The lambda reads the live list, so holdsUnsaved always reflects the pages now present; the
    // same lambda is handed to ReviewHoldsDispose when the cover goes away.
    DisposableEffect(cover) {
        val holds = { pages.isNotEmpty() }
        state.holdsUnsaved = holds
        onDispose { ReviewHoldsDispose(state, holds).dispose() }
    }
    // Clamps the stored index to the list: with 3 pages and current at 3 after a deletion, index
    // becomes 2; with no pages it is coerceIn(0, 0) = 0, and getOrNull then gives null.
    val index = current.intValue.coerceIn(0, (pages.size - 1).coerceAtLeast(0))
    val page = pages.getOrNull(index)
    // Corners are found once per page and kept in it.
    LaunchedEffect(page?.id) {
        val p = page ?: return@LaunchedEffect
        // After detection the page is found again by id, because the list may have changed
        // meanwhile; if the page was removed, the result is dropped. Setting detected makes
        // detection run only once per page.
        if (!p.detected) {
            val found = withContext(Dispatchers.Default) { reviewFoundPoints(p) }
            val at = pages.indexOfFirst { it.id == p.id }
            if (at >= 0) pages[at] = pages[at].copy(corners = found, detected = true)
        }
    }
    // Recomputed whenever the page, including any copied field, or the look changes. Any failure
    // becomes null, which leaves the "preparing" text in place of a picture.
    val preview by produceState<ImageBitmap?>(null, page, look.value) {
        val p = page ?: return@produceState
        value = withContext(Dispatchers.Default) {
            runCatching {
                val base = reviewBasePicture(p, cover.mode, levels)
                val rim = Pipeline.cutByItself(p, cover.mode)
                val finished = if (look.value == ScanLook.PDF_AI) reviewLightFinish(base, true, lights, p, rim, look)
                else reviewClassicFinish(base, rim, look)
                finished.toImage().toComposeImageBitmap()
            }.getOrNull()
        }
    }

    // Clearing pages first makes the holdsUnsaved lambda report nothing unsaved before the cover
    // is closed and the record opened.
    val onSaved = { record: DocumentRecord, mode: ScanMode ->
        pages.clear()
        state.cover = null
        state.openSaved(record, mode)
    }
    // The original path needs cover.original; its button only appears when that is non-null, so
    // checkNotNull holds there.
    fun save(original: Boolean) = state.run(L("جارٍ الحفظ…")) {
        if (original) return@run reviewSaveOriginal(onSaved, cover.mode, checkNotNull(cover.original), name)
        // Saving counts as cancelled once state.busy is null, and each progress report rewrites
        // the busy label with done and total pages.
        val record = savePrepared(
            pages.toList(), cover.mode, PrepareOptions(look.value, paper), name.value, lights, levels,
            cancelled = { state.busy == null },
            progress = { done, total -> state.busy = L("جارٍ الحفظ… %lld من %lld", done, total) },
        )
        onSaved(record, cover.mode)
    }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The confirmation dialog is raised only while pages remain; an empty list closes the
            // cover at once.
            IconButton(onClick = { if (pages.isNotEmpty()) leaving = true else state.cover = null }) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = L("إغلاق"))
            }
            OutlinedTextField(name.value, { name.value = it }, singleLine = true, label = { Text(L("اسم المستند")) }, modifier = Modifier.width(320.dp))
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                // ID_CARD hides the paper chips, but PrepareOptions still receives whatever paper
                // is selected, ORIGINAL unless changed earlier.
                if (cover.mode != ScanMode.ID_CARD) for (size in PaperSize.entries) Chip(L(size.title), paper == size) { paper = size }
            }
            if (cover.original != null) TextButton(onClick = { save(true) }) { Text(L("احفظ الملف الأصلي")) }
            Button(enabled = pages.isNotEmpty(), onClick = { save(false) }) { Text(L("حفظ PDF")) }
        }
        LazyRow(Modifier.padding(vertical = 8.dp)) {
            items(pages.size, key = ReviewItemKey({ _, item -> (item as CapturedPage).id }, pages), contentType = ReviewItemNull(pages)) { i ->
                val thumb = remember(pages[i].id, pages[i].quarterTurns) {
                    // Remembered on the id and quarterTurns, so a turn rebuilds the thumbnail
                    // while corner edits do not; the photo is shrunk to 160 pixels before turning.
                    Pipeline.turned(Raster.fitted(pages[i].photo, 160), pages[i].quarterTurns).toImage().toComposeImageBitmap()
                }
                Image(thumb, null, Modifier.padding(4.dp).size(90.dp).border(if (i == index) 3.dp else 0.dp, MaterialTheme.colorScheme.primary)
                    .clickable(onClick = ReviewSetCurrent(i, current)))
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            for (entry in ScanLook.entries) Chip(entry.title, look.value == entry) { look.value = entry }
        }
        if (page != null) Row(Modifier.fillMaxSize().padding(top = 8.dp)) {
            Column(Modifier.weight(1f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Any drag marks the page both detected and manuallyCropped, so the detection
                    // effect never overwrites corners set by hand.
                    CornerEditor(page) { corners -> pages[index] = page.copy(corners = corners, detected = true, manuallyCropped = true) }
                }
                Row {
                    // quarterTurns only counts up or down here, so it may go negative or past 3;
                    // nothing in this screen wraps it.
                    IconButton(onClick = { pages[index] = page.copy(quarterTurns = page.quarterTurns - 1) }) { Icon(Icons.AutoMirrored.Outlined.RotateLeft, L("تدوير لليسار")) }
                    IconButton(onClick = { pages[index] = page.copy(quarterTurns = page.quarterTurns + 1) }) { Icon(Icons.AutoMirrored.Outlined.RotateRight, L("تدوير لليمين")) }
                    // current is left as it was; the clamp on index keeps it inside the shorter
                    // list.
                    IconButton(onClick = { pages.removeAt(index) }) { Icon(Icons.Outlined.Delete, L("حذف الصفحة")) }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight().background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
                preview?.let { Image(it, null, Modifier.fillMaxSize()) } ?: Text(L("جارٍ التجهيز…"))
            }
        }
    }
    // Confirming clears the pages before closing, so nothing is reported as unsaved afterwards.
    if (leaving) {
        AlertDialog(
            onDismissRequest = { leaving = false },
            title = { Text(L("الخروج دون حفظ؟")) },
            text = { Text(L("الصفحات التي لم تُحفظ ستضيع.")) },
            confirmButton = { TextButton(onClick = { leaving = false; pages.clear(); state.cover = null }) { Text(L("اخرج"), color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton(onClick = { leaving = false }) { Text(L("ابقَ")) } },
        )
    }
}

/** The photo with four handles on its corners; dragging one crops by hand. */
@Composable
private fun CornerEditor(page: CapturedPage, onCorners: (List<Pt>) -> Unit) {
    // A copy at most 1000 pixels on its long side, made once per page id, backs the editor.
    val photo = remember(page.id) { Raster.fitted(page.photo, 1000).toImage().toComposeImageBitmap() }
    // Without detected corners, the four corners of the frame are used, in 0..1 fractions of width
    // and height, clockwise from top left.
    val corners = page.corners ?: listOf(Pt(0.0, 0.0), Pt(1.0, 0.0), Pt(1.0, 1.0), Pt(0.0, 1.0))
    var moving by remember { mutableStateOf(corners) }
    // moving is the drag's working copy; it is reset whenever the page's stored corners change,
    // for example when detection finishes.
    LaunchedEffect(page.corners) { moving = corners }
    Box(Modifier.aspectRatio(photo.width.toFloat() / photo.height).padding(4.dp)) {
        Image(photo, null, Modifier.fillMaxSize())
        Canvas(Modifier.fillMaxSize().pointerInput(page.id) {
            var grabbed = -1
            // The drag takes the corner nearest to the touch, measured in pixels on the canvas.
            detectDragGestures(
                onDragStart = { p ->
                    grabbed = moving.indices.minByOrNull { i -> (Offset(moving[i].x.toFloat() * size.width, moving[i].y.toFloat() * size.height) - p).getDistance() } ?: -1
                },
                onDrag = { change, _ ->
                    if (grabbed >= 0) moving = moving.toMutableList().also {
                        // Positions are stored as fractions clamped to 0..1: dragging past the
                        // right edge of a 500-pixel canvas to x = 560 gives 1.0.
                        it[grabbed] = Pt((change.position.x / size.width).toDouble().coerceIn(0.0, 1.0), (change.position.y / size.height).toDouble().coerceIn(0.0, 1.0))
                    }
                },
                onDragEnd = { if (grabbed >= 0) onCorners(moving); grabbed = -1 },
            )
        }) {
            val points = moving.map { Offset(it.x.toFloat() * size.width, it.y.toFloat() * size.height) }
            // The outline joins the corners in list order and closes back to the first.
            drawPath(Path().apply { moveTo(points[0].x, points[0].y); points.drop(1).forEach { lineTo(it.x, it.y) }; close() }, Color(0xFF35D0BC), style = Stroke(3f))
            points.forEach { drawCircle(Color(0xFF127A74), 9f, it) }
        }
    }
}
