/*
 * The tools tab (one ToolItem per ToolIntent, grouped and searchable), the document picker that a
 * tool needing a document raises, and the tool cover: one small screen per intent, each calling
 * the job written in its own file through state.paid, so every run counts one free use.
 */
package com.cylaza.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import java.io.File

/** Tools whose run counts a free use. */
private val PRO = setOf(
    ToolIntent.COMPRESS_PDF, ToolIntent.WORD, ToolIntent.EXCEL, ToolIntent.POWERPOINT, ToolIntent.IMAGES, ToolIntent.OCR,
    ToolIntent.TRANSLATE, ToolIntent.FORMULA, ToolIntent.PASSWORD, ToolIntent.WATERMARK, ToolIntent.BACKGROUND_REMOVAL,
    ToolIntent.PHOTO_RESTORE, ToolIntent.COMPRESS_IMAGES, ToolIntent.MERGE, ToolIntent.SPLIT, ToolIntent.CONVERT_FILES,
)

/**
 * Sorts a tool into the localized heading it is listed under on the tools tab. Intents not named
 * in the first four branches fall to the last heading, which includes BACKGROUND_REMOVAL,
 * PHOTO_RESTORE and COMPRESS_IMAGES.
 */
private fun group(intent: ToolIntent) = when (intent) {
    ToolIntent.EDIT, ToolIntent.EDIT_TEXT, ToolIntent.PAGES, ToolIntent.SIGNATURE, ToolIntent.REDACT, ToolIntent.WATERMARK, ToolIntent.PASSWORD -> L("تعديل")
    ToolIntent.MERGE, ToolIntent.SPLIT, ToolIntent.COMPRESS_PDF -> L("تنظيم")
    ToolIntent.WORD, ToolIntent.EXCEL, ToolIntent.POWERPOINT, ToolIntent.IMAGES, ToolIntent.CONVERT_FILES -> L("تحويل")
    ToolIntent.OCR, ToolIntent.TRANSLATE, ToolIntent.FORMULA -> L("النص")
    else -> L("الصور")
}

/**
 * Builds one ToolItem per ToolIntent, in the enum's declaration order, and rebuilds the list on
 * every call. The keywords join the intent's raw text with its enum name lowercased, so
 * COMPRESS_PDF adds "compress pdf" and a search for "pdf" finds it. The action passes no document
 * id, so tools that need a document go through the picker raised by launch.
 */
internal fun toolItems(state: AppState) = ToolIntent.entries.map { intent ->
    ToolItem(
        title = intent.title,
        detail = L(if (intent.standalone) "من ملفات على جهازك" else "على مستند من مكتبتك"),
        keywords = intent.raw + " " + intent.name.lowercase().replace('_', ' '),
        icon = intent.icon,
        group = group(intent),
        pro = intent in PRO,
    ) { state.launch(intent) }
}

/**
 * Shows the tool cards, filtered by a search box and laid out in wrapping rows under group
 * headings.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ToolsTab(state: AppState) {
    // The search text is remembered across recompositions, and it starts blank so every tool
    // shows.
    val search = remember { mutableStateOf("") }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading(L("الأدوات"))
            Spacer(Modifier.weight(1f))
            OutlinedTextField(search.value, { search.value = it }, singleLine = true, placeholder = { Text(L("ابحث عن أداة")) }, modifier = Modifier.width(260.dp))
        }
        // Matching ignores case and checks both title and keywords. A blank or whitespace-only
        // search keeps every item, so typing spaces does not empty the tab.
        val found = toolItems(state).filter { search.value.isBlank() || it.title.contains(search.value, true) || it.keywords.contains(search.value, true) }
        // groupBy keeps groups in the order their first item appears. A group whose items are all
        // filtered out loses its heading as well.
        for ((group, items) in found.groupBy { it.group }) {
            Text(group, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 10.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each card has a fixed width, so FlowRow wraps as many as fit on a line, and
                // clicking a card runs the item's action.
                for (item in items) Card(Modifier.width(210.dp).clickable(onClick = item.action)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A null item tint falls back to the theme's primary colour.
                        Icon(item.icon, null, tint = item.tint ?: MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.weight(1f))
                        // The badge marks tools in PRO, whose runs count a free use.
                        if (item.pro) Text("pro", color = Palette.gold())
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(item.title, fontWeight = FontWeight.Bold)
                    Text(item.detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** While a tool waits for its document: the library's documents outside the trash. */
@Composable
internal fun ToolPicker(state: AppState) {
    // Nothing is drawn unless a tool is waiting for a document, and dismissing the dialog clears
    // the wait.
    val intent = state.pendingTool ?: return
    AlertDialog(
        onDismissRequest = { state.pendingTool = null },
        title = { Text(L("اختر مستندًا: %@", intent.title)) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // Filtered on every recomposition, so a document trashed while the dialog is open
                // drops out of the list.
                val records = Library.documents.filter { !it.trashed }
                // With no documents the note shows, and the loop below adds nothing.
                if (records.isEmpty()) Text(L("لا توجد مستندات هنا"))
                for (record in records) {
                    // pendingTool is cleared before launch so that the dialog closes. Launch then
                    // receives the chosen record's id.
                    Text(record.name, Modifier.clickable { state.pendingTool = null; state.launch(intent, record.id) }.padding(10.dp))
                }
            }
        },
        confirmButton = { TextButton(onClick = { state.pendingTool = null }) { Text(L("إلغاء")) } },
    )
}

/**
 * Shows the screen for one intent: a back button and heading, then that tool's controls. close
 * clears the cover. onOpen replaces it with an editor on a newly made document, opened with the
 * given intent or EDIT when null. Tools that work on a document get the record and its file. Those
 * that pick their own files get neither.
 */
@Composable
internal fun ToolScreen(state: AppState, intent: ToolIntent, id: String?) {
    // Null when no id was given or the library has no such record, in which case the heading shows
    // only the tool title.
    val record = id?.let { Library.record(it) }
    val close = { state.cover = null }
    val onOpen = { made: String, next: ToolIntent? -> state.cover = Cover.Editor(made, next ?: ToolIntent.EDIT) }
    Column(Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = close) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, L("إغلاق")) }
            Heading(intent.title + (record?.let { " · " + it.name } ?: ""))
        }
        // A document-bound branch below that lacks either record or file draws nothing past the
        // heading.
        val file = record?.let { Library.file(it) }
        // MERGE, CONVERT_FILES, BACKGROUND_REMOVAL, PHOTO_RESTORE and COMPRESS_IMAGES take no
        // document. OCR, TRANSLATE and FORMULA need only the file.
        when (intent) {
            ToolIntent.MERGE -> MergeTool(state, onOpen)
            ToolIntent.SPLIT -> if (record != null && file != null) SplitTool(state, record, file, close)
            ToolIntent.COMPRESS_PDF -> if (record != null && file != null) CompressTool(state, record, file)
            ToolIntent.WORD, ToolIntent.EXCEL, ToolIntent.POWERPOINT -> if (record != null && file != null) {
                // Picks the saved file's extension. Only WORD and EXCEL are named, so POWERPOINT
                // falls to pptx.
                val ext = when (intent) { ToolIntent.WORD -> "docx"; ToolIntent.EXCEL -> "xlsx"; else -> "pptx" }
                // The save dialog comes before paid, so cancelling it returns early and no use is
                // counted.
                Button(onClick = {
                    val target = state.saveAs(L("حفظ الملف"), "${record.name}.$ext") ?: return@Button
                    state.paid(L("جارٍ التحويل…")) {
                        // PowerPoint has its own exporter. Word and Excel share exportPagesText,
                        // which is told the intent.
                        if (intent == ToolIntent.POWERPOINT) exportPptx(state, target, file) else exportPagesText(state, target, file, intent)
                        state.say(L("حُفظ الملف"))
                    }
                }) { Text(L("حفظ كـ %@", ext.uppercase())) }
            }
            // Converts the document's pages to pictures in the chosen format, JPG by default.
            ToolIntent.IMAGES -> if (record != null && file != null) {
                val format = remember { mutableStateOf("jpg") }
                Row { Chip("JPG", format.value == "jpg") { format.value = "jpg" }; Chip("PNG", format.value == "png") { format.value = "png" } }
                // The format state object is passed, not its value, so the job reads whichever
                // chip is selected.
                Button(onClick = { state.paid(L("جارٍ التحويل…")) { exportImages(state, record, file, format) } }) { Text(L("تحويل إلى صور")) }
            }
            ToolIntent.CONVERT_FILES -> ConvertFilesTool(state, onOpen)
            ToolIntent.OCR, ToolIntent.TRANSLATE, ToolIntent.FORMULA -> if (file != null) TextTool(state, file)
            ToolIntent.PASSWORD -> if (record != null && file != null) PasswordTool(state, record, file)
            ToolIntent.WATERMARK -> if (record != null && file != null) WatermarkTool(state, record, file, onOpen)
            ToolIntent.BACKGROUND_REMOVAL -> BackgroundTool(state)
            ToolIntent.PHOTO_RESTORE -> RestoreTool(state)
            ToolIntent.COMPRESS_IMAGES -> CompressImagesTool(state)
            else -> Text(L("تعذّر إكمال العملية."))
        }
    }
}

/**
 * Lets the user tick two or more library documents to merge. picked holds ids in the order they
 * were ticked, and each name shows its 1-based position in that list. For example, ticking B then
 * A labels B "(1)" and A "(2)", and a copy of the list in that order goes to mergePdfsToDocument.
 */
@Composable
private fun MergeTool(state: AppState, onOpen: (String, ToolIntent?) -> Unit) {
    val picked = remember { mutableStateListOf<String>() }
    for (record in Library.documents.filter { !it.trashed }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unticking removes the id, so documents ticked later move up one place.
            Checkbox(record.id in picked, { if (it) picked += record.id else picked -= record.id })
            Text(record.name + (picked.indexOf(record.id).takeIf { it >= 0 }?.let { " (${number(it + 1)})" } ?: ""))
        }
    }
    // Disabled below two documents, since a merge of one would just repeat it.
    Button(enabled = picked.size >= 2, onClick = { state.paid(L("جارٍ الدمج…")) { mergePdfsToDocument(onOpen, picked.toList()) } }) { Text(L("دمج")) }
}

/**
 * Extracts pages from the document, either the chosen pages or, with the checkbox, every page on
 * its own.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SplitTool(state: AppState, record: DocumentRecord, file: File, close: () -> Unit) {
    // The page count is read once per file and kept across recompositions.
    val count = remember(file) { Pdf.pageCount(file) }
    val picked = remember { mutableStateListOf<Int>() }
    val each = remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(each.value, { each.value = it }); Text(L("كل صفحة في ملف")) }
    // Chips show pages numbered from 1, while picked stores 0-based indices. Clicking a chip
    // toggles its page. The chips are hidden in every-page mode.
    if (!each.value) FlowRow { for (page in 0 until count) Chip(number(page + 1), page in picked) { if (page in picked) picked -= page else picked += page } }
    // Enabled in every-page mode or once a page is picked. The pages are sorted before the job, so
    // page order wins over click order.
    Button(enabled = each.value || picked.isNotEmpty(), onClick = {
        state.paid(L("جارٍ التقسيم…")) { splitPages(state, close, count, file, picked.sorted(), record, each) }
    }) { Text(L("استخراج")) }
}

/**
 * Compresses the document by one of three presets or to a typed size in kilobytes. It then offers
 * to replace the document, save a new document or write a file. The three numbers in each preset
 * triple are handed on to compressPdf as they stand.
 */
@Composable
private fun CompressTool(state: AppState, record: DocumentRecord, file: File) {
    val levels = listOf(Triple(L("خفيف"), 0.8f, 2400f), Triple(L("متوسط"), 0.6f, 1600f), Triple(L("قوي"), 0.4f, 1000f))
    // Starts on the middle preset.
    val level = remember { mutableIntStateOf(1) }
    val kb = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<File?>(null) }
    // A preset chip shows as selected only while the size box is blank. Choosing a preset clears
    // the box, so a typed size and a preset are never both in force.
    Row { levels.forEachIndexed { i, it -> Chip(it.first, level.intValue == i && kb.value.isBlank()) { level.intValue = i; kb.value = "" } } }
    // Only digits are kept. A blank box gives null below, and so does a number too large for Int.
    OutlinedTextField(kb.value, { kb.value = it.filter(Char::isDigit) }, singleLine = true, label = { Text(L("أو حجم بالكيلوبايت")) })
    Button(onClick = { state.paid(L("جارٍ الضغط…")) { compressPdf(file, state, kb.value.toIntOrNull(), levels, level, result) } }) { Text(L("ضغط")) }
    // Appears once a compression result exists and shows the original size next to the new one.
    result.value?.let { made ->
        Text(L("من %@ إلى %@", sizeText(file.length()), sizeText(made.length())), Modifier.padding(vertical = 10.dp))
        Row {
            // Saving goes through run, not paid, so only the compression counts a use.
            TextButton(onClick = { state.run(L("جارٍ الحفظ…")) { saveCompressedPdf(made, state, record, result) } }) { Text(L("استبدل المستند")) }
            TextButton(onClick = { state.run(L("جارٍ الحفظ…")) { saveCompressedPdfAsDocument(made, state, record, result) } }) { Text(L("احفظه مستندًا جديدًا")) }
            TextButton(onClick = {
                val where = state.saveAs(L("حفظ الملف"), "${record.name}.pdf") ?: return@TextButton
                state.run(L("جارٍ الحفظ…")) { revealCompressed(state, where, made) }
            }) { Text(L("احفظه في ملف")) }
        }
    }
}

/**
 * Makes a PDF from pictures, on the chosen paper size, or from a plain text file, then opens it
 * through onOpen.
 */
@Composable
private fun ConvertFilesTool(state: AppState, onOpen: (String, ToolIntent) -> Unit) {
    val paper = remember { mutableStateOf(PaperSize.A4) }
    Row { for (size in PaperSize.entries) Chip(L(size.title), paper.value == size) { paper.value = size } }
    // Several pictures may be chosen. An empty choice returns before paid, so nothing is counted.
    Button(onClick = {
        val files = state.choose(L("اختر الصور"), AppState.PICTURES, true).ifEmpty { return@Button }
        state.paid(L("جارٍ التحويل…")) { convertImagesToPdf(files, paper, onOpen) }
    }) { Text(L("صور إلى PDF")) }
    Spacer(Modifier.height(10.dp))
    // Takes a single txt file. Cancelling leaves the screen as it was.
    Button(onClick = {
        val file = state.choose(L("اختر ملف نص"), setOf("txt"), false).firstOrNull() ?: return@Button
        state.paid(L("جارٍ التحويل…")) { convertTextToPdf(file, onOpen) }
    }) { Text(L("نص إلى PDF")) }
}

/**
 * Reads the document's text in the chosen language and shows it with copy and save actions.
 * recognizeText fills problem, text and done, and these states drive what appears below.
 */
@Composable
private fun TextTool(state: AppState, file: File) {
    val language = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    val done = remember { mutableStateOf(false) }
    Row {
        // The empty code stands for Arabic and English together, and it is the starting choice.
        for ((code, title) in listOf("ar" to "العربية", "en" to "English", "" to "العربية والإنجليزية")) Chip(L(title), language.value == code) { language.value = code }
    }
    Button(onClick = {
        state.paid(L("جارٍ قراءة النص…")) { recognizeText(file, language, problem, text, done) }
    }) { Text(L("استخراج النص")) }
    if (problem.value.isNotBlank()) Text(problem.value, color = MaterialTheme.colorScheme.error)
    // Results show only after a finished run. A blank text shows the not-found note, but copy and
    // save still use the blank text.
    if (done.value) {
        SelectionContainer { Text(text.value.ifBlank { L("لم يُعثر على نص في هذا المستند.") }, Modifier.padding(vertical = 12.dp)) }
        Row {
            // The notice appears only when the clipboard accepts the text.
            TextButton(onClick = { if (Clipboard.putText(text.value)) state.say(L("نُسخ النص")) }) { Text(L("نسخ")) }
            TextButton(onClick = {
                val target = state.saveAs(L("حفظ النص"), "${file.nameWithoutExtension}.txt") ?: return@TextButton
                state.run(L("جارٍ الحفظ…")) { exportText(state, target, text) }
            }) { Text(L("حفظ كنص")) }
            TextButton(onClick = {
                val target = state.saveAs(L("حفظ النص"), "${file.nameWithoutExtension}.docx") ?: return@TextButton
                state.run(L("جارٍ الحفظ…")) { exportTextAsDocx(state, target, text) }
            }) { Text(L("حفظ كـ Word")) }
        }
    }
}

/**
 * Writes a password-protected copy of the document to a file the user picks.
 */
@Composable
private fun PasswordTool(state: AppState, record: DocumentRecord, file: File) {
    val password = remember { mutableStateOf("") }
    val again = remember { mutableStateOf("") }
    OutlinedTextField(password.value, { password.value = it }, label = { Text(L("كلمة المرور")) }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
    OutlinedTextField(again.value, { again.value = it }, label = { Text(L("أعد كتابتها")) }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
    // Enabled only for a non-empty password typed identically twice. Two empty fields match but
    // stay disabled.
    Button(enabled = password.value.isNotEmpty() && password.value == again.value, onClick = {
        val target = state.saveAs(L("حفظ الملف المحمي"), "${record.name}.pdf") ?: return@Button
        state.paid(L("جارٍ الحماية…")) { protectWithPassword(state, file, target, password) }
    }) { Text(L("احمِ الملف")) }
}

/**
 * Puts a text watermark on the document with the chosen opacity and colour, and opens the result
 * through onOpen.
 */
@Composable
private fun WatermarkTool(state: AppState, record: DocumentRecord, file: File, onOpen: (String, ToolIntent?) -> Unit) {
    val text = remember { mutableStateOf(L("سري")) }
    // Opacity starts at 0.25, and the slider keeps it between 0.05 and 1.
    val opacity = remember { mutableFloatStateOf(0.25f) }
    // The starting colour has the same RGB as the red choice. java.awt.Color compares by value, so
    // the red chip starts selected.
    val colour = remember { mutableStateOf(java.awt.Color(0xD3, 0x43, 0x3A)) }
    OutlinedTextField(text.value, { text.value = it }, label = { Text(L("نص العلامة")) }, singleLine = true)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(L("الشفافية")); Slider(opacity.floatValue, { opacity.floatValue = it }, valueRange = 0.05f..1f, modifier = Modifier.width(220.dp))
    }
    Row {
        for ((title, c) in listOf(L("أحمر") to java.awt.Color(0xD3, 0x43, 0x3A), L("رمادي") to java.awt.Color.GRAY, L("أزرق") to java.awt.Color(0x2E, 0x66, 0xD6))) {
            Chip(title, colour.value == c) { colour.value = c }
        }
    }
    // Disabled while the watermark text is blank or only spaces.
    Button(enabled = text.value.isNotBlank(), onClick = { state.paid(L("جارٍ التجهيز…")) { applyWatermark(onOpen, file, record, text, opacity, colour) } }) { Text(L("ضع العلامة")) }
}

/**
 * Draws a picture at a fixed size, or nothing for null. The conversion is remembered per image, so
 * it is not redone on every recomposition.
 */
@Composable
private fun Picture(image: BufferedImage?) {
    image?.let { Image(remember(it) { it.toComposeImageBitmap() }, null, Modifier.size(320.dp).padding(6.dp)) }
}

/**
 * Loads a picture through loadBackgroundRemoval in one of two modes, shows the result and saves it
 * as PNG.
 */
@Composable
private fun BackgroundTool(state: AppState) {
    val ink = remember { mutableStateOf(true) }
    val result = remember { mutableStateOf<BufferedImage?>(null) }
    // The first chip sets ink to true and the second to false, and true is the default.
    Row { Chip(L("الحبر فقط"), ink.value) { ink.value = true }; Chip(L("خلفية سادة"), !ink.value) { ink.value = false } }
    Button(onClick = {
        val file = state.choose(L("اختر صورة"), AppState.PICTURES, false).firstOrNull() ?: return@Button
        state.paid(L("جارٍ التجهيز…")) { loadBackgroundRemoval(file, ink, result) }
    }) { Text(L("اختر صورة")) }
    // Stays empty until the job stores a result.
    Picture(result.value)
    result.value?.let { image ->
        Button(onClick = {
            val target = state.saveAs(L("حفظ الصورة"), "image.png") ?: return@Button
            state.run(L("جارٍ الحفظ…")) { saveWatermarkedImage(state, target, image) }
        }) { Text(L("حفظ PNG")) }
    }
}

/**
 * Restores a chosen photo, optionally enlarging and colouring it, and shows the before and after
 * pictures side by side. The after picture can then be saved.
 */
@Composable
private fun RestoreTool(state: AppState) {
    val before = remember { mutableStateOf<BufferedImage?>(null) }
    val after = remember { mutableStateOf<BufferedImage?>(null) }
    val upscale = remember { mutableStateOf(true) }
    val colourise = remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(upscale.value, { upscale.value = it }); Text(L("تكبير"))
        Checkbox(colourise.value, { colourise.value = it }); Text(L("تلوين"))
    }
    // The picture is chosen before paid, so cancelling counts no use.
    Button(onClick = {
        val file = state.choose(L("اختر صورة"), AppState.PICTURES, false).firstOrNull() ?: return@Button
        state.paid(L("جارٍ الترميم…")) { restorePhoto(file, before, upscale, colourise, after) }
    }) { Text(L("اختر صورة")) }
    Row { Picture(before.value); Picture(after.value) }
    after.value?.let { image ->
        Button(onClick = {
            val target = state.saveAs(L("حفظ الصورة"), "restored.jpg") ?: return@Button
            state.run(L("جارٍ الحفظ…")) { saveRestoredPhoto(state, target, image) }
        }) { Text(L("حفظ")) }
    }
}

/**
 * Compresses a chosen set of pictures to a longest-side preset and a quality from the slider.
 */
@Composable
private fun CompressImagesTool(state: AppState) {
    val photos = remember { mutableStateListOf<File>() }
    val side = remember { mutableStateOf(1600) }
    val quality = remember { mutableFloatStateOf(0.7f) }
    // Each choice replaces the earlier list, even when the chooser returns nothing.
    Button(onClick = { photos.clear(); photos += state.choose(L("اختر الصور"), AppState.PICTURES, true) }) { Text(L("اختر الصور")) }
    Text(L("حُدّد %lld", photos.size))
    // Starts on 1600, the middle of the three presets.
    Row { for (s in listOf(1024, 1600, 2400)) Chip(number(s), side.value == s) { side.value = s } }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Quality starts at 0.7, and the slider keeps it between 0.3 and 0.95.
        Text(L("الجودة")); Slider(quality.floatValue, { quality.floatValue = it }, valueRange = 0.3f..0.95f, modifier = Modifier.width(220.dp))
    }
    // Disabled until at least one picture is chosen.
    Button(enabled = photos.isNotEmpty(), onClick = { state.paid(L("جارٍ الضغط…")) { compressImages(state, photos, side, quality) } }) { Text(L("ضغط")) }
}
