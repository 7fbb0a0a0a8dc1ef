package com.cylaza.desktop

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.cylaza.desktop.imaging.CapturedPage
import com.cylaza.desktop.imaging.Picture
import com.cylaza.desktop.imaging.PrepareOptions
import com.cylaza.desktop.imaging.Pt
import com.cylaza.desktop.imaging.ScanLook
import com.cylaza.desktop.imaging.ScanMode
import com.cylaza.desktop.stubs.FolderScanner
import com.cylaza.desktop.stubs.LicenceServer
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class ScreensTest {
    @AfterEach
    fun reset() { Scanner.engine = null; Licensing.trialUsed = 0; Strings.language = AppLanguage.ARABIC }

    /**
     * The default folder is new on each call; pictures are written as p0.png, p1.png and so on.
     */
    private fun photos(n: Int, folder: File = Fixtures.file("pictures-${System.nanoTime()}").apply { mkdirs() }) =
        List(n) { File(folder, "p$it.png").also { f -> ImageIO.write(Fixtures.photo(), "png", f) } }

    @Test
    fun `the window - drops are refused with a reason while busy or covered, handoffs arrive, quitting asks`() = runBlocking {
        val state = AppState(this)
        state.cover = Cover.About
        // With a cover open, a drop is refused and the notice gives the reason.
        state.dropped(listOf(Fixtures.textPdf(1, "drop.pdf")))
        assertEquals(L("أغلق هذه الشاشة أولًا لإضافة ملفات جديدة"), state.notice)
        state.cover = null
        // A five-second job keeps the state busy while the second drop arrives.
        val job = state.run("busy") { delay(5000) }
        state.dropped(listOf(Fixtures.textPdf(1, "drop.pdf")))
        assertEquals(L("انتظر حتى ينتهي العمل الجاري، ثم أضف الملفات"), state.notice)
        // Both are cancelled so runBlocking doesn't wait out the delay.
        job.cancel(); state.cancelReading()
        SingleInstance.hand(listOf(Fixtures.textPdf(1, "handed.pdf")))
        // Handed files arrive from collect as one batch; paths are compared in absolute form.
        assertEquals(listOf(listOf(Fixtures.file("handed.pdf"))), SingleInstance.collect().map { l -> l.map { it.absoluteFile } })
        state.holdsUnsaved = { true }
        var quit = false
        // With unsaved work it asks instead of quitting and keeps the action in quitting for the
        // confirmation.
        assertTrue(state.asksBeforeQuitting { quit = true })
        state.quitting!!()
        assertTrue(quit)
    }

    @Test
    fun `Prepare saves pages as a document, an ID card on one page, a hand crop kept, TEXT opens the text tool`() = runBlocking {
        val pages = photos(2).map { CapturedPage(photo = Picture.of(Pictures.load(it)!!)) }
        val record = savePrepared(pages, ScanMode.DOCUMENT, PrepareOptions(ScanLook.SCAN), "two pages")
        assertEquals(2, record.pages)
        assertEquals(1, savePrepared(pages, ScanMode.ID_CARD, PrepareOptions(ScanLook.NATURAL), "card").pages)
        // Hand corners are fractions of the photo: half its 1200 width and a quarter of its 1600
        // height, 600×400 pixels, wider than tall.
        val cropped = pages[0].copy(corners = listOf(Pt(0.0, 0.0), Pt(0.5, 0.0), Pt(0.5, 0.25), Pt(0.0, 0.25)), detected = true, manuallyCropped = true)
        val (w, h) = Pdf.pageSizes(Library.file(savePrepared(listOf(cropped), ScanMode.DOCUMENT, PrepareOptions(ScanLook.ORIGINAL), "crop")))[0]
        assertTrue(w > h, "the hand crop (wide) is kept: $w x $h")
        val state = AppState(this)
        state.openSaved(record, ScanMode.TEXT)
        // TEXT mode opens the OCR tool on the saved record.
        assertEquals(Cover.Tool(ToolIntent.OCR, record.id), state.cover)
        val original = Fixtures.textPdf(1, "original.pdf")
        var saved: DocumentRecord? = null
        // The original bytes are kept unchanged; the callback receives the new record.
        reviewSaveOriginal({ r, _ -> saved = r }, ScanMode.DOCUMENT, original, mutableStateOf("kept"))
        assertTrue(Library.file(saved!!).readBytes().contentEquals(original.readBytes()))
    }

    @Test
    fun `scanning from the scanner stand-in delivers its pages, and an empty one lists no scanner and no problem`() = runBlocking {
        val folder = Fixtures.file("scanner").apply { mkdirs() }
        Scanner.engine = FolderScanner(folder)
        // An empty folder gives no device and no problem, not an error.
        Scanner.devices().let { assertTrue(it.devices.isEmpty() && it.problem == null, "$it") }
        photos(3, folder)
        val device = Scanner.devices().devices.single()
        val state = AppState(this)
        state.scan()
        val request = state.scanner!!
        // Reading runs as a job; join waits for it before the Prepare cover is checked.
        state.readScanner(device, Scanner.Choice(200, Scanner.Source.GLASS, Scanner.Area.ALL), request); state.reading?.join()
        val prepare = assertIs<Cover.Prepare>(state.cover)
        assertEquals(3, prepare.pages.size)
        // Each page carries the resolution chosen, 200.
        assertTrue(prepare.pages.all { it.dpi == 200 })
        // The chooser returns two fresh pictures instead of opening a dialog.
        state.chooser = { _, _, _ -> photos(2) }
        state.scanPictures(ScanMode.ID_CARD); state.reading?.join()
        assertEquals(ScanMode.ID_CARD, assertIs<Cover.Prepare>(state.cover).mode)
    }

    @Test
    fun `documents - search, favourites and folders filter, two selected merge into the editor, copies are saved`() = runBlocking {
        val state = AppState(this)
        // The tag makes the search match only this test's document in the shared library.
        val tag = System.nanoTime()
        val a = Library.addPdf(Fixtures.textPdf(1, "a1.pdf").readBytes(), "Invoice $tag")
        val b = Library.addPdf(Fixtures.textPdf(2, "b2.pdf").readBytes(), "Letter")
        // Search ignores case: invoice finds Invoice.
        assertEquals(listOf(a.id), shown(state, "invoice $tag").map { it.id })
        Library.toggleFavorite(b.id); state.filter = "favorites"
        assertTrue(b.id in shown(state, "").map { it.id } && a.id !in shown(state, "").map { it.id })
        val folder = Library.createFolder("Bills")!!
        state.actions.moved(setOf(a.id), folder.id)
        // With the filter back on all, opening the folder narrows the list to its documents.
        state.filter = "all"; OpenFolderAction(state, folder)()
        assertEquals(listOf(a.id), shown(state, "").map { it.id })
        state.folderId = null
        val selected = mutableStateListOf<String>()
        state.selecting = true
        // In selecting mode each click adds the document to selected.
        DocumentClickAction(true, a, state, selected)(); DocumentClickAction(true, b, state, selected)()
        mergeSelected(state, listOf(a, b), selected)
        val editor = assertIs<Cover.Editor>(state.cover)
        assertEquals(ToolIntent.PAGES, editor.intent)
        // 1 + 2 pages in the merged document, which opens in the editor with the PAGES intent, and
        // the selection is cleared.
        assertEquals(3, Library.record(editor.id)!!.pages)
        assertTrue(selected.isEmpty() && !state.selecting)
        state.opens = false
        // Copies are saved in the background; the delay gives them time before the folder is
        // searched.
        state.saveCopies(listOf(a, b)); delay(1500)
        // Copies land in a Scanoor folder under the scanoor.exports location.
        val copies = File(System.getProperty("scanoor.exports"), "Scanoor").walk().filter { it.name == "Letter.pdf" }.toList()
        assertTrue(copies.isNotEmpty())
        var printed: File? = null
        // The printer lambda catches the file instead of printing, and print returns a Job to
        // join.
        state.printer = { printed = it }
        state.print(a).join()
        // The printed file is named after the record.
        assertEquals("Invoice $tag.pdf", printed?.name)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the editor saves text, a picture and a redaction where they were placed, and moves pages`() = runBlocking {
        val record = Library.addPdf(Fixtures.textPdf(2, "edit.pdf").readBytes(), "edit")
        val model = EditorModel(record.id)
        val sizes = Pdf.pageSizes(model.file)
        // Text on page 1 at 10% across and half way down, in the ARGB colour 0xFFD3433A, which the
        // element keeps.
        applyText(model, sizes, TextRequest(1, 0.1f, 0.5f, colour = 0xFFD3433A.toInt()), "Added words")
        assertEquals(0xFFD3433A.toInt(), model.elements.single { it.kind == PageElement.Kind.TEXT }.color)
        val tool = mutableStateOf(EditTool.IMAGE)
        // No layout measures this list, so its scroll never ends: the placing before it is what counts.
        val placing = launch { place(model, mutableStateOf(1), sizes, LazyListState(), tool, Fixtures.photo(200, 100), PageElement.Kind.IMAGE, 0.45f) }
        delay(300); placing.cancel()
        // Placing hands back the select tool and stores the width given, 0.45 of the page.
        assertEquals(EditTool.SELECT, tool.value)
        assertEquals(0.45f, model.elements.single { it.kind == PageElement.Kind.IMAGE }.width)
        // A redaction over the top 20% of page 0, across its width, covering the text about 12%
        // down.
        model.add(PageElement(page = 0, kind = PageElement.Kind.REDACT, x = 0f, y = 0f, width = 1f, height = 0.2f))
        // Undo then redo leaves it in place for the save.
        model.undo(); model.redo()
        model.save()
        assertEquals("", Pdf.text(model.file, 0).trim())
        // Text is set as glyph outlines: ink where it was placed, at 10% across and half way down.
        val page = Pdf.render(model.file, 1, 600)
        // Page 1 drawn 600 wide is 848 high, so half way down is row 424 and 10% across is x 60;
        // the colour's blue byte, 0x3A, is under the threshold of 100.
        val ink = (422 until 450).sumOf { y -> (60 until 200).count { x -> page.getRGB(x, y) and 0xFF < 100 } }
        assertTrue(ink > 50, "$ink dark pixels")
        // Pages are rewritten in the order 1, 0, so the old second page comes first.
        model.structural { source, target -> Pdf.pages(source, target, listOf(1, 0)) }
        assertContains(Pdf.text(model.file, 0), "Page 2")
        // A line drawn right to left keeps its direction when its corner is dragged.
        model.add(PageElement(page = 0, kind = PageElement.Kind.LINE, x = 0.6f, y = 0.5f, width = -0.4f, height = 0.1f))
        runComposeUiTest {
            setContent { PageView(model, 0, EditTool.SELECT, 0, PageElement.Kind.LINE, Modifier.testTag("page").width(200.dp), { _, _ -> }, {}, { _, _ -> }) }
            // Five 4-pixel moves drag the pressed point 20 pixels right; the width must go from
            // -0.4 to about -0.3 and stay negative.
            onNodeWithTag("page").performMouseInput { moveTo(Offset(0.55f * width, 0.59f * height)); press(); repeat(5) { moveBy(Offset(4f, 0f)) }; release() }
        }
        assertEquals(-0.3f, model.elements.single { it.kind == PageElement.Kind.LINE }.width, 0.03f)
    }

    @Test
    fun `tools - Word holds the text, the split gives the pages chosen, a picture's words are read, then the paywall`() = runBlocking {
        val state = AppState(this)
        state.opens = false
        val file = Fixtures.textPdf(3, "tool.pdf")
        val docx = Fixtures.file("tool.docx")
        exportPagesText(state, docx, file, ToolIntent.WORD)
        XWPFDocument(docx.inputStream()).use { assertContains(it.paragraphs.joinToString { p -> p.text }, "Page 2 alpha") }
        val record = Library.addPdf(file.readBytes(), "tool")
        // Pages are zero-based, so 2 takes the third page, saved as a new document named after the
        // record with a localized suffix.
        splitPages(state, {}, 3, file, listOf(2), record, mutableStateOf(false))
        val part = Library.documents.first { it.name == "tool - " + L("مقتطف") }
        assertContains(Pdf.text(Library.file(part), 0), "Page 3")
        val scanned = Fixtures.file("printed.pdf")
        // A4 at 150 dpi: 8.27 × 150 = 1240 and 11.69 × 150 = 1754 pixels, white with black print.
        val printed = java.awt.image.BufferedImage(1240, 1754, java.awt.image.BufferedImage.TYPE_INT_RGB).apply {
            val g = createGraphics(); g.color = java.awt.Color.WHITE; g.fillRect(0, 0, width, height)
            g.color = java.awt.Color.BLACK; g.font = java.awt.Font("DejaVu Sans", java.awt.Font.PLAIN, 60); g.drawString("HELLO WORLD", 150, 300); g.dispose()
        }
        Pdf.fromImages(listOf(printed), scanned, PaperSize.A4)
        val text = mutableStateOf("")
        // Recognition in English writes its result into text.
        recognizeText(scanned, mutableStateOf("en"), mutableStateOf(""), text, mutableStateOf(false))
        assertContains(text.value, "HELLO")
        Licensing.trialUsed = Licensing.TRIAL_LIMIT
        state.launch(ToolIntent.WORD, record.id)
        // With the trial used up the paid action does not run, and linking begins.
        state.paid("x") { error("must not run") }
        assertTrue(state.linking)
    }

    @Test
    fun `linking with the stand-in server waits and never links, a QR picture is read, the language changes`() = runBlocking {
        // Codes from this server expire after one second, so a check after 1.2 seconds reports
        // expired.
        LicenceServer(codeSeconds = 1).use { server ->
            Licensing.server = server.address
            val start = Licensing.start().getOrThrow()
            assertEquals("pending", Licensing.check(start.code).getOrThrow())
            delay(1200)
            assertEquals("expired", Licensing.check(start.code).getOrThrow())
            Licensing.refresh()
            // Nothing was linked, so refresh leaves no licence.
            assertNull(Licensing.license)
        }
        Licensing.server = "http://127.0.0.1:9"
        // An address nothing is expected to answer on must not give Unavailable.
        assertTrue(Licensing.start().exceptionOrNull() !is Licensing.Unavailable)
        // A QR picture reads back to its text; a plain photo has no code and gives null.
        assertEquals("https://example.org/x", readCode(qrPicture("https://example.org/x")))
        assertNull(readCode(Fixtures.photo(400, 400)))
        chooseLanguage(AppLanguage.ENGLISH)
        // The choice is stored in preferences under AppLanguage.KEY and applied to Strings.
        assertEquals("en", Prefs.node.get(AppLanguage.KEY, null))
        assertEquals(AppLanguage.ENGLISH, Strings.language)
        // Arabic is restored.
        chooseLanguage(AppLanguage.ARABIC)
    }
}
