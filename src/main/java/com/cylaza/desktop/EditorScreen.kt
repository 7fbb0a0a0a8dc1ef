/*
 * The editor cover over one library document. EditorModel holds the edits; this screen lays out
 * the toolbar, the pages (each an EditorItemContent showing a PageView), and the panels of the
 * tools that need more than a gesture: text, pictures, signatures, looks and page order. While it
 * is open it tells AppState that unsaved edits hold quitting, and it takes dropped pictures.
 */
package com.cylaza.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.cylaza.desktop.PageElement.Kind
import com.cylaza.desktop.imaging.Adjustments
import com.cylaza.desktop.imaging.Picture
import com.cylaza.desktop.imaging.ScanLook
import com.cylaza.desktop.imaging.ScanLooks
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The tool an intent starts the editor with. */
internal fun firstTool(intent: ToolIntent) = when (intent) {
    // Intents that do not name one of these four tools open the editor on SELECT.
    ToolIntent.EDIT_TEXT -> EditTool.EDIT_TEXT
    ToolIntent.PAGES -> EditTool.PAGES
    ToolIntent.REDACT -> EditTool.REDACT
    ToolIntent.SIGNATURE -> EditTool.SIGN
    else -> EditTool.SELECT
}

/** Saves [model] when it holds edits, inside state.run, then runs [then]; at once when nothing is dirty. */
internal fun save(model: EditorModel, state: AppState, then: () -> Unit) {
    // With nothing dirty, then() runs right away, with no progress label and no io call.
    if (!model.dirty) return then()
    // then() is reached only after the io block returns, so a save that throws never runs it.
    state.run(L("جارٍ الحفظ…")) {
        io { EditorSaveAction(model)() }
        then()
    }
}

/**
 * Adds an element of [kind] showing [image] on the current page, [width] of the page wide with the
 * image's proportions on that page, centred and selected; brings the page into view and goes back
 * to SELECT.
 */
internal suspend fun place(
    model: EditorModel,
    currentPage: State<Int>,
    sizes: List<Pair<Float, Float>>,
    listState: LazyListState,
    tool: MutableState<EditTool>,
    image: BufferedImage,
    kind: Kind,
    width: Float,
) {
    // The first visible page is clamped to the document; with zero pages, (0 - 1).coerceAtLeast(0)
    // is 0, so page 0 is used.
    val page = currentPage.value.coerceIn(0, (model.pageCount - 1).coerceAtLeast(0))
    // A page whose size has not been read counts as square.
    val (pageW, pageH) = sizes.getOrElse(page) { 1f to 1f }
    // The height as a fraction of the page keeps the picture's proportions on the real page. For a
    // width of 0.3 on a 612 × 792 page with a 400 × 100 picture, it is 0.3 × 612/792 × 100/400 ≈
    // 0.058, which gives about 184 × 46 units, still 4:1.
    val height = width * pageW / pageH * image.height / image.width
    // Centring places the left edge at (1 - width) / 2, so a width of 0.3 starts at 0.35.
    model.add(PageElement(page = page, kind = kind, x = (1 - width) / 2, y = (1 - height) / 2, width = width, height = height, image = image))
    // The tool is switched before the scroll because animateScrollToItem suspends until the
    // animation ends.
    tool.value = EditTool.SELECT
    listState.animateScrollToItem(page)
}

/** The page sizes that EditorScreen has already read, handed to each PageView. */
private val LocalPageSizes = compositionLocalOf<List<Pair<Float, Float>>> { emptyList() }

/**
 * The colours are written as Long literals because values above 0x7FFFFFFF do not fit an Int
 * literal; toInt keeps the same 32 ARGB bits. The first entry is the starting colour.
 */
private val COLOURS = listOf(0xFF000000, 0xFF1F4FD1, 0xFFD3433A, 0xFF2C8655, 0xFFD99A12).map { it.toInt() }

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EditorScreen(state: AppState, id: String, intent: ToolIntent) {
    // With no such record, the cover is cleared from an effect rather than during composition, and
    // nothing is drawn.
    val record = Library.record(id)
    if (record == null) {
        LaunchedEffect(id) { state.cover = null }
        return
    }
    // The model and the tool are keyed on the id, so another document gets a fresh history and
    // starting tool; the colour and shape carry over.
    val model = remember(id) { EditorModel(id) }
    val tool = remember(id) { mutableStateOf(firstTool(intent)) }
    val colour = remember { mutableStateOf(COLOURS[0]) }
    val shape = remember { mutableStateOf(Kind.RECTANGLE) }
    val textRequest = remember { mutableStateOf<TextRequest?>(null) }
    val exportMenu = remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // The current page is the top visible list item; readers recompose only when that index
    // changes, not on every scroll offset.
    val currentPage = remember { derivedStateOf { listState.firstVisibleItemIndex } }
    // The page sizes are reread only when model.version changes, that is, after the model reports
    // a new file state.
    val sizes = remember(model.version) { Pdf.pageSizes(model.file) }
    val scope = rememberCoroutineScope()

    // Keyed on the model, this registers the unsaved-edits check and the drop handler while the
    // editor is shown.
    DisposableEffect(model) {
        val holds = { model.dirty }
        state.holdsUnsaved = holds
        // The handler returns false, leaving the drop to others, when no file has a picture
        // extension. Extensions are lowercased, so "PNG" matches, and every picture is placed in
        // turn inside one state.run.
        state.onDrop = { files ->
            val pictures = files.filter { it.extension.lowercase() in AppState.PICTURES }
            if (pictures.isEmpty()) false
            else {
                state.run(L("جارٍ التجهيز…")) { for (file in pictures) loadAndPlaceImage(file, model, currentPage, sizes, listState, tool) }
                true
            }
        }
        // holdsUnsaved is cleared only if it is still this editor's lambda, compared by identity,
        // so a newer registration survives an older editor's disposal; onDrop is cleared
        // regardless.
        onDispose {
            if (state.holdsUnsaved === holds) state.holdsUnsaved = null
            state.onDrop = null
        }
    }

    Column(Modifier.fillMaxSize()) {
        Surface(tonalElevation = 3.dp) {
            Column(Modifier.fillMaxWidth().padding(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With unsaved edits, closing asks through the leaving dialog; otherwise the
                    // cover closes at once.
                    IconButton(onClick = { if (model.dirty) leaving = true else state.cover = null }) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = L("إغلاق"))
                    }
                    Text(record.name, Modifier.weight(1f))
                    // undoCount is what moves when the history does.
                    model.undoCount
                    // Reading model.undoCount on the line above makes this row recompose when the
                    // history moves, so these enabled states stay current.
                    IconButton(enabled = model.canUndo, onClick = model::undo) { Icon(Icons.AutoMirrored.Outlined.Undo, contentDescription = L("تراجع")) }
                    IconButton(enabled = model.canRedo, onClick = model::redo) { Icon(Icons.AutoMirrored.Outlined.Redo, contentDescription = L("إعادة")) }
                    // Delete removes only the selected element and is disabled when nothing is
                    // selected.
                    IconButton(enabled = model.selected != null, onClick = { model.selected?.let(model::remove) }) {
                        Icon(Icons.Outlined.Delete, contentDescription = L("حذف"))
                    }
                    IconButton(onClick = { save(model, state) { state.say(L("تم حفظ المستند")) } }) { Icon(Icons.Outlined.Save, contentDescription = L("حفظ")) }
                    Box {
                        IconButton(onClick = { exportMenu.value = true }) { Icon(Icons.Outlined.IosShare, contentDescription = L("تصدير")) }
                        DropdownMenu(expanded = exportMenu.value, onDismissRequest = { exportMenu.value = false }) {
                            ExportMenuContent(model, state, id, record, exportMenu)(this)
                        }
                    }
                }
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    for (entry in EditTool.entries) Chip(L(entry.raw), tool.value == entry, entry.icon) { tool.value = entry }
                }
                // The colour swatches show only for the text, draw and shape tools; the shape
                // kinds are added for the shape tool alone.
                if (tool.value in setOf(EditTool.TEXT, EditTool.DRAW, EditTool.SHAPE)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        for (c in COLOURS) {
                            // The chosen swatch gets a 3 dp primary border, and the others a 0 dp
                            // one.
                            Box(
                                Modifier.padding(4.dp).size(24.dp).background(Color(c), MaterialTheme.shapes.small)
                                    .border(if (colour.value == c) 3.dp else 0.dp, MaterialTheme.colorScheme.primary, MaterialTheme.shapes.small)
                                    .clickable { colour.value = c },
                            )
                        }
                        if (tool.value == EditTool.SHAPE) {
                            for ((kind, title) in listOf(Kind.RECTANGLE to "مستطيل", Kind.ELLIPSE to "دائرة", Kind.LINE to "خط", Kind.ARROW to "سهم", Kind.CHECK to "صح", Kind.CROSS to "خطأ")) {
                                Chip(L(title), shape.value == kind) { shape.value = kind }
                            }
                        }
                    }
                }
                when (tool.value) {
                    // Closing the chooser without a file returns from the click, so nothing is
                    // placed.
                    EditTool.IMAGE -> TextButton(onClick = {
                        val file = state.choose(L("اختر صورة"), AppState.PICTURES, false).firstOrNull() ?: return@TextButton
                        state.run(L("جارٍ التجهيز…")) { loadAndPlaceImage(file, model, currentPage, sizes, listState, tool) }
                    }) { Text(L("اختر صورة لإضافتها")) }
                    EditTool.SIGN -> SignaturePanel(state, model, currentPage, sizes, listState, tool, scope)
                    EditTool.FILTER -> FilterPanel(model, currentPage.value)
                    else -> {}
                }
            }
        }
        // The pages tool replaces the scrolling page list with the grid.
        if (tool.value == EditTool.PAGES) {
            PagesGrid(state, model)
        } else {
            // The item content is remembered per model and width, so a resize rebuilds it with the
            // new width.
            BoxWithWidth { wide ->
                val content = remember(model, wide) { EditorItemContent(model, wide, state, tool, colour, shape, textRequest) }
                CompositionLocalProvider(LocalPageSizes provides sizes) {
                    LazyColumn(state = listState, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.fillMaxSize().padding(12.dp)) {
                        // Every key includes model.version, so "3-0" becomes "4-0" after a change
                        // and each page item is recreated, dropping its remembered state.
                        items(model.pageCount, key = { "${model.version}-$it" }) { index -> with(content) { invoke(index) } }
                    }
                }
            }
        }
    }

    textRequest.value?.let { request -> TextDialog(state, model, sizes, request) { textRequest.value = null } }
    // Save closes the cover only after saving succeeds; discard closes it without saving; stay
    // only hides the dialog.
    if (leaving) {
        AlertDialog(
            onDismissRequest = { leaving = false },
            title = { Text(L("حفظ التعديلات؟")) },
            confirmButton = { TextButton(onClick = { leaving = false; save(model, state) { state.cover = null } }) { Text(L("حفظ")) } },
            dismissButton = {
                Row {
                    TextButton(onClick = { leaving = false; state.cover = null }) { Text(L("تجاهل"), color = MaterialTheme.colorScheme.error) }
                    TextButton(onClick = { leaving = false }) { Text(L("ابقَ")) }
                }
            },
        )
    }
}

/** Hands its content the width a page may take, in dp. */
@Composable
private fun BoxWithWidth(content: @Composable (Float) -> Unit) {
    // The content width is the available width less 40 dp, held between 200 and 900: 1280 dp gives
    // 900, 600 gives 560, and 220 gives 200.
    androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxSize()) {
        content((maxWidth.value - 40f).coerceIn(200f, 900f))
    }
}

/**
 * One page: its rendering, the model's elements over it, the stroke or box being drawn, an
 * outline round the selected element, and the pointer through pageViewGestures.
 */
@Composable
internal fun PageView(
    model: EditorModel,
    page: Int,
    tool: EditTool,
    colour: Int,
    shape: Kind,
    modifier: Modifier,
    onAddText: (Float, Float) -> Unit,
    onEditText: (PageElement) -> Unit,
    onEditWord: (PageWord, Int) -> Unit,
) {
    // Without a known size, the page is laid out at 1 : 1.414.
    val (pageW, pageH) = LocalPageSizes.current.getOrElse(page) { 1f to 1.414f }
    val look = model.looks[page]
    // The page is rendered again when the version, the page or its look changes. A set look is
    // applied through ScanLooks to the render, and a failed render leaves null, so only the white
    // background shows.
    val picture = produceState<BufferedImage?>(null, model.version, page, look) {
        value = io {
            runCatching { Pdf.render(model.file, page, 1400).let { r -> look?.let { ScanLooks.apply(Picture.of(r), it.look, it.adjustments).toImage() } ?: r } }.getOrNull()
        }
    }
    // The conversion to a Compose bitmap is cached per rendered picture.
    val bitmap = remember(picture.value) { picture.value?.toComposeImageBitmap() }
    val words = remember(page) { mutableStateOf<List<PageWord>>(emptyList()) }
    // Words are loaded only under EDIT_TEXT and again after each version change; those left from
    // an earlier visit are drawn only under that tool.
    LaunchedEffect(tool, model.version) { if (tool == EditTool.EDIT_TEXT) words.value = PageWordLoader(model, page)() }
    val live = remember { mutableStateListOf<Pair<Float, Float>>() }
    val dragStart = remember { mutableStateOf<Offset?>(null) }
    val dragNow = remember { mutableStateOf<Offset?>(null) }
    // The box stays at zero until the first layout, and until then no overlay is built.
    var box by remember { mutableStateOf(IntSize.Zero) }
    // The overlay below is rebuilt only when this page's element list or the box size changes.
    val onPage = model.elements.filter { it.page == page }
    val layer: ImageBitmap? = remember(onPage, box) {
        if (box.width == 0 || onPage.isEmpty()) null
        else overlay(box.width, box.height) { EditorModel.draw(this, onPage) }.toComposeImageBitmap()
    }
    Box(
        modifier.aspectRatio(pageW / pageH).background(Color.White)
            .onSizeChanged { box = it }
            .pointerInput(tool, colour, shape, page) {
                pageViewGestures(tool, live, model, colour, page, dragStart, dragNow, shape, picture, onAddText, onEditWord, words)
            }
            .pointerInput(tool, page) {
                // A double tap under SELECT picks the last text element under the point, using
                // coordinates divided by the box size: a tap at (300, 400) in a 600 × 800 box
                // tests (0.5, 0.5).
                if (tool == EditTool.SELECT) detectTapGestures(onDoubleTap = { p ->
                    model.elements.lastOrNull { it.page == page && it.kind == Kind.TEXT && it.contains(p.x / size.width, p.y / size.height) }?.let(onEditText)
                })
            },
    ) {
        // The layers go in order: the page render, then the model's elements, then the canvas for
        // live feedback on top.
        bitmap?.let { Image(it, contentDescription = null, Modifier.fillMaxSize()) }
        layer?.let { Image(it, contentDescription = null, Modifier.fillMaxSize()) }
        Canvas(Modifier.fillMaxSize()) {
            // A path needs at least two points; the points are page fractions scaled to the box
            // here.
            if (live.size > 1) {
                val path = Path().apply {
                    moveTo(live[0].first * size.width, live[0].second * size.height)
                    live.drop(1).forEach { lineTo(it.first * size.width, it.second * size.height) }
                }
                // The highlighter draws a translucent 18 px stroke; other tools draw a 3 px stroke
                // in the chosen colour.
                drawPath(path, Color(if (tool == EditTool.HIGHLIGHT) 0x80FFD600.toInt() else colour), style = Stroke(width = if (tool == EditTool.HIGHLIGHT) 18f else 3f))
            }
            // The drag rectangle uses raw box pixels; min and abs let it be dragged in any
            // direction.
            val a = dragStart.value; val b = dragNow.value
            if (a != null && b != null) {
                drawRect(Color(0xFF127A74), Offset(minOf(a.x, b.x), minOf(a.y, b.y)), Size(kotlin.math.abs(a.x - b.x), kotlin.math.abs(a.y - b.y)), style = Stroke(2f))
            }
            onPage.find { it.id == model.selected }?.let { e ->
                val r = e.box
                drawRect(Color(0xFF2E66D6), Offset(r.x * size.width, r.y * size.height), Size(r.width * size.width, r.height * size.height), style = Stroke(2f))
            }
            if (tool == EditTool.EDIT_TEXT) words.value.forEach { w ->
                drawRect(Color(0x302E66D6), Offset(w.left * size.width, w.top * size.height), Size(w.width * size.width, w.height * size.height))
            }
        }
    }
}

/** Applies a text request: a new text, a changed text, or a page word covered and written over. */
internal fun applyText(model: EditorModel, sizes: List<Pair<Float, Float>>, request: TextRequest, text: String) {
    // Blank text is ignored, so emptying an existing text leaves it unchanged.
    if (text.isBlank()) return
    val (pageW, pageH) = sizes.getOrElse(request.page) { 1f to 1.414f }
    val element = request.element
    val word = request.word
    when {
        // Edited text is measured again with its own size and boldness, and the update goes on the
        // undo history.
        element != null -> {
            val (w, h) = EditorModel.measure(text, element.size, element.bold, pageW, pageH)
            model.update(element.copy(text = text, width = w, height = h), recordUndo = true)
        }
        // The whiteout covering the word is added before the new text, so it comes earlier in the
        // element list. The text keeps the default colour.
        word != null -> {
            model.add(PageElement(page = request.page, kind = Kind.WHITEOUT, x = word.left, y = word.top, width = word.width, height = word.height, color = request.background))
            // The size is the word's height scaled by the page's shape; a 0.02 high word on a 612
            // × 792 page gives 0.02 × 792 / 612 ≈ 0.0259.
            val size = word.height * pageH / pageW
            val (w, h) = EditorModel.measure(text, size, false, pageW, pageH)
            model.add(PageElement(page = request.page, kind = Kind.TEXT, x = word.left, y = word.top, width = w, height = h, text = text, size = size))
        }
        else -> {
            // New text starts at size 0.03 in the requested colour, at the tapped point.
            val size = 0.03f
            val (w, h) = EditorModel.measure(text, size, false, pageW, pageH)
            model.add(PageElement(page = request.page, kind = Kind.TEXT, x = request.x, y = request.y, width = w, height = h, text = text, color = request.colour, size = size))
        }
    }
}

@Composable
private fun TextDialog(state: AppState, model: EditorModel, sizes: List<Pair<Float, Float>>, request: TextRequest, onClose: () -> Unit) {
    // The field starts from the element's text, else the word's, else empty; keying on the request
    // resets it for each new request.
    var text by remember(request) { mutableStateOf(request.element?.text ?: request.word?.text ?: "") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (request.word != null) L("تعديل الكلمة") else L("النص")) },
        text = { OutlinedTextField(text, { text = it }, minLines = 2) },
        confirmButton = { TextButton(onClick = { onClose(); applyText(model, sizes, request, text) }) { Text(L("حسنًا")) } },
        dismissButton = { TextButton(onClick = onClose) { Text(L("إلغاء")) } },
    )
}

/** Keeps a signature picture in Signatures.folder. */
internal fun keepSignature(image: BufferedImage): File =
    File(Signatures.folder, "signature-${System.currentTimeMillis()}.png").also { ImageIO.write(image, "png", it) }

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SignaturePanel(
    state: AppState, model: EditorModel, currentPage: State<Int>, sizes: List<Pair<Float, Float>>,
    listState: LazyListState, tool: MutableState<EditTool>, scope: CoroutineScope,
) {
    // The kept signatures are read once and read again after each new one is stored.
    var kept by remember { mutableStateOf(Signatures.all()) }
    var signing by remember { mutableStateOf(false) }
    FlowRow(verticalArrangement = Arrangement.Center) {
        for (file in kept) {
            val image = remember(file) { ImageIO.read(file) }
            Box(Modifier.padding(4.dp).size(110.dp, 50.dp).background(Color.White).clickable {
                // place suspends while it scrolls, so it runs in the screen's scope; signatures go
                // in at 0.3 of the page width.
                scope.launch { place(model, currentPage, sizes, listState, tool, image, Kind.SIGNATURE, 0.3f) }
            }) { Image(image.toComposeImageBitmap(), contentDescription = null, Modifier.fillMaxSize()) }
        }
        TextButton(onClick = { signing = true }) { Text(L("توقيع جديد")) }
        // An unreadable picture makes checkNotNull throw with a message naming the file. Readable
        // ones have Stamps.withoutPaper applied before they are kept.
        TextButton(onClick = {
            val file = state.choose(L("اختر صورة التوقيع أو الختم"), AppState.PICTURES, false).firstOrNull() ?: return@TextButton
            state.run(L("جارٍ التجهيز…")) {
                io { keepSignature(Stamps.withoutPaper(checkNotNull(Pictures.load(file, 1600)) { L("تعذّر قراءة الصورة «%@».", file.name) })) }
                kept = Signatures.all()
            }
        }) { Text(L("من صورة")) }
    }
    if (signing) {
        // The strokes are remembered inside this branch, so closing the dialog drops them and each
        // signing starts blank.
        val strokes = remember { mutableStateListOf<List<InkPoint>>() }
        val current = remember { mutableStateListOf<InkPoint>() }
        // Saving closes the dialog and keeps the picture only when SignatureInk.render returns
        // one.
        AlertDialog(
            onDismissRequest = { signing = false },
            title = { Text(L("وقّع هنا")) },
            text = {
                Canvas(Modifier.size(460.dp, 200.dp).background(Color.White).pointerInput(Unit) {
                    // Each drag becomes one stroke of canvas-pixel points, each with its time in
                    // milliseconds; the stroke moves into strokes when the drag ends.
                    detectDragGestures(
                        onDragStart = { current.clear(); current += InkPoint(it.x, it.y, System.currentTimeMillis()) },
                        onDrag = { change, _ -> current += InkPoint(change.position.x, change.position.y, System.currentTimeMillis()) },
                        onDragEnd = { strokes += current.toList(); current.clear() },
                    )
                }) {
                    // The stroke in progress is drawn with the finished ones, so ink shows while
                    // dragging.
                    for (stroke in strokes + listOf(current.toList())) {
                        if (stroke.size > 1) drawPath(Path().apply {
                            moveTo(stroke[0].x, stroke[0].y); stroke.drop(1).forEach { lineTo(it.x, it.y) }
                        }, Color.Black, style = Stroke(3f))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    signing = false
                    SignatureInk.render(strokes.toList(), java.awt.Color(20, 30, 90))?.let { keepSignature(it); kept = Signatures.all() }
                }) { Text(L("حفظ التوقيع")) }
            },
            dismissButton = { TextButton(onClick = { signing = false }) { Text(L("إلغاء")) } },
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilterPanel(model: EditorModel, page: Int) {
    val now = model.looks[page]
    // The slider values are keyed on the page, so moving to another page loads that page's
    // adjustments or the defaults.
    var adjustments by remember(page) { mutableStateOf(now?.adjustments ?: Adjustments()) }
    Column {
        FlowRow {
            // Picking a look keeps the current slider values.
            for (look in ScanLook.entries) Chip(look.title, now?.look == look) { model.setLook(page, PageLook(look, adjustments)) }
            TextButton(onClick = { model.setLook(page, null) }) { Text(L("بلا فلتر")) }
        }
        // The sliders show only while the page has a look.
        if (now != null) Row(verticalAlignment = Alignment.CenterVertically) {
            for ((title, value, change) in listOf(
                Triple(L("السطوع"), adjustments.brightness) { v: Float -> adjustments.copy(brightness = v) },
                Triple(L("التباين"), adjustments.contrast) { v: Float -> adjustments.copy(contrast = v) },
                Triple(L("الحدّة"), adjustments.sharpness) { v: Float -> adjustments.copy(sharpness = v) },
            )) {
                Text(title)
                // Dragging changes only the local adjustments. The model gets the new look when
                // the drag ends, so the page is rendered once per gesture.
                Slider(value, { adjustments = change(it) }, valueRange = -1f..1f, modifier = Modifier.width(160.dp),
                    onValueChangeFinished = { model.setLook(page, PageLook(now.look, adjustments)) })
            }
        }
    }
}

/** The pages as a grid; moving or removing one rewrites the file. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PagesGrid(state: AppState, model: EditorModel) {
    // The order lists source page indices in their new sequence, and Pdf.pages rewrites the file
    // through model.structural.
    fun rewrite(order: List<Int>) = state.run(L("جارٍ الحفظ…")) {
        io { model.structural { source, target -> Pdf.pages(source, target, order) } }
    }
    FlowRow(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val count = model.pageCount
        for (index in 0 until count) {
            val thumb = produceState<ImageBitmap?>(null, model.version, index) {
                value = io { runCatching { Pdf.render(model.file, index, 240).toComposeImageBitmap() }.getOrNull() }
            }
            Card(Modifier.width(170.dp)) {
                Box(Modifier.fillMaxWidth().height(200.dp).background(Color.White)) { thumb.value?.let { Image(it, null, Modifier.fillMaxSize()) } }
                // Page labels count from one.
                Text(number(index + 1))
                Row {
                    // Moving left removes the page and inserts it one earlier: with 4 pages and
                    // index 2, [0,1,2,3] becomes [0,1,3] and then [0,2,1,3].
                    TextButton(enabled = index > 0, onClick = { rewrite((0 until count).toMutableList().apply { add(index - 1, removeAt(index)) }) }) { Text("‹") }
                    // Moving right inserts one later: with 4 pages and index 1, [0,1,2,3] becomes
                    // [0,2,3] and then [0,2,1,3].
                    TextButton(enabled = index < count - 1, onClick = { rewrite((0 until count).toMutableList().apply { add(index + 1, removeAt(index)) }) }) { Text("›") }
                    // Deleting keeps every other index, and it is disabled on a one-page document,
                    // so the order is never empty.
                    IconButton(enabled = count > 1, onClick = { rewrite((0 until count).filter { it != index }) }) {
                        Icon(Icons.Outlined.Delete, L("حذف"), tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}
