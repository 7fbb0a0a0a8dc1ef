/*
 * Exercises AppState end to end: importing PDFs and pictures, cancelling an import, reporting
 * failed jobs, counting free uses, refusing a bad license token and reading a scanner. Each test
 * gives AppState the runBlocking scope. It then joins state.reading or the returned job, or waits
 * briefly, before checking cover, notice, message and busy. Scanner.engine and Licensing.trialUsed
 * are shared singletons, so they are reset after each test.
 */
package com.cylaza.desktop

import com.cylaza.desktop.imaging.CapturedPage
import com.cylaza.desktop.imaging.ScanMode
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class AppStateTest {
    /**
     * Resets the shared state so a fake scanner or a used-up trial does not leak into the next
     * test.
     */
    @AfterEach
    fun reset() { Scanner.engine = null; Licensing.trialUsed = 0 }

    /**
     * Writes a generated photo as PNG under the fixture name. The default size is portrait, 1200
     * by 1600.
     */
    private fun picture(name: String, width: Int = 1200, height: Int = 1600) =
        Fixtures.file(name).also { ImageIO.write(Fixtures.photo(width, height), "png", it) }

    /**
     * Imports and then waits for the reading job. A null job means nothing to wait for.
     */
    private fun AppState.importAndWait(files: List<File>, mode: ScanMode = ScanMode.DOCUMENT) = runBlocking {
        import(files, mode)
        reading?.join()
    }

    @Test
    fun `importing one PDF opens it, several list them, pictures and a photographed PDF go to Prepare`() = runBlocking {
        val state = AppState(this)
        state.import(listOf(Fixtures.textPdf(1, "one.pdf"))); state.reading?.join()
        // A single PDF import opens an editor on the new record, whose name is the file name
        // without its extension.
        val editor = assertIs<Cover.Editor>(state.cover)
        assertEquals("one", Library.record(editor.id)?.name)

        state.cover = null
        state.import(listOf(Fixtures.textPdf(1, "a.pdf"), Fixtures.textPdf(2, "b.pdf"))); state.reading?.join()
        assertEquals(Tab.DOCUMENTS, state.tab)
        assertEquals(L("أضيفت %lld مستندات", 2), state.notice)

        // A landscape 1800 by 1100 picture in book mode must come out as two pages.
        state.import(listOf(picture("spread.png", 1800, 1100)), ScanMode.BOOK); state.reading?.join()
        assertEquals(2, assertIs<Cover.Prepare>(state.cover).pages.size)

        // A PDF built from a photo on ORIGINAL paper goes to Prepare, which keeps the source file
        // as original, instead of being filed as a document.
        val photographed = Fixtures.file("photographed-import.pdf")
        Pdf.fromImages(listOf(Fixtures.photo()), photographed, PaperSize.ORIGINAL)
        state.import(listOf(photographed)); state.reading?.join()
        val prepare = assertIs<Cover.Prepare>(state.cover)
        assertEquals(photographed, prepare.original)
        assertEquals(1, prepare.pages.size)
    }

    @Test
    fun `an unreadable picture is named, and a cancelled import takes back what it added`() = runBlocking {
        val state = AppState(this)
        // A text file named as PNG must be reported by name, while the good picture still reaches
        // Prepare.
        val bad = Fixtures.file("bad.png").apply { writeText("no picture") }
        state.import(listOf(picture("good.png"), bad)); state.reading?.join()
        assertContains(state.message!!, "bad.png")
        assertEquals(1, assertIs<Cover.Prepare>(state.cover).pages.size)

        val before = Library.documents.size
        // Twenty-five PDFs keep the import running long enough to cancel it after the first
        // document lands. After a short wait, the library must be back to its earlier count with
        // nothing busy.
        state.import(List(25) { Fixtures.textPdf(1, "many$it.pdf") })
        while (Library.documents.size == before) delay(1)
        state.cancelReading()
        delay(500)
        assertEquals(before, Library.documents.size)
        assertNull(state.busy)
    }

    @Test
    fun `a failing job becomes a message and a newer job keeps its busy text`() = runBlocking {
        val state = AppState(this)
        // run returns its job, and a thrown error's message becomes state.message.
        state.run("failing") { error("it broke") }.join()
        assertEquals("it broke", state.message)
        assertNull(state.busy)
        // The deferreds let the first job finish while the second still runs, so its busy text
        // must stay.
        val first = CompletableDeferred<Unit>(); val second = CompletableDeferred<Unit>()
        val a = state.run("first") { first.await() }
        val b = state.run("second") { second.await() }
        first.complete(Unit); a.join()
        assertEquals("second", state.busy)
        second.complete(Unit); b.join()
        assertNull(state.busy)
    }

    @Test
    fun `paid work counts a use until the ten are gone, then the paywall rises`() = runBlocking {
        val state = AppState(this)
        // One use short of the limit: the first paid job runs and uses it up. The second must not
        // run and must raise the paywall with a reason.
        Licensing.trialUsed = Licensing.TRIAL_LIMIT - 1
        var ran = 0
        state.paid("working") { ran++ }
        delay(100)
        assertEquals(1, ran)
        assertEquals(Licensing.TRIAL_LIMIT, Licensing.trialUsed)
        assertFalse(state.linking)
        state.paid("working") { ran++ }
        delay(100)
        assertEquals(1, ran)
        assertTrue(state.linking)
        assertTrue(state.linkReason!!.isNotBlank())
        // A failed job counts no use.
        Licensing.trialUsed = 0
        state.paid("failing") { error("no") }
        delay(100)
        assertEquals(0, Licensing.trialUsed)
    }

    @Test
    fun `a stored token that does not verify is refused`() {
        // The payload names this device, a pro plan and a far expiry, but the signature is
        // arbitrary filler, so verification must fail.
        val payload = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("""{"d":"${Licensing.deviceId}","s":"pro","e":${Long.MAX_VALUE / 2}}""".toByteArray())
        val token = "$payload.${Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(64) { 7 })}"
        assertNull(Licensing.read(token))
        // keep must neither set the license nor store it in preferences.
        Licensing.keep(token)
        assertNull(Licensing.license)
        assertNull(Prefs.node.get("license", null))
        assertFalse(Licensing.isPro())
    }

    /** A scanner that writes [pages] pictures (null: a file that is no picture) and says [end]. */
    private fun engine(pages: List<Boolean>, dpi: Int, end: String, folders: MutableList<File>) = object : Scanner.Engine {
        // Acts like the scanner process. It takes the folder named after "-Folder", reports the
        // dpi, writes each page and reports its number and file name, then sends the end line.
        override suspend fun run(arguments: List<String>, line: suspend (String) -> Unit): Int {
            val folder = File(arguments[arguments.indexOf("-Folder") + 1]).also { folders += it }
            line("D\t$dpi")
            pages.forEachIndexed { index, readable ->
                val file = File(folder, "page$index.png")
                if (readable) ImageIO.write(Fixtures.photo(300, 400), "png", file) else file.writeText("broken")
                line("P\t${index + 1}\t${file.name}")
            }
            line(end)
            return 0
        }
    }

    @Test
    fun `a scan hands its pages to the request and notes what fell short`() = runBlocking {
        val state = AppState(this)
        val folders = mutableListOf<File>()
        var delivered: List<CapturedPage> = emptyList()
        val request = ScanRequest { delivered = it }
        val device = Scanner.Device("dev", "Test scanner")

        // The scanner reports 200 dpi where 300 was asked, so pages must carry 200 and the notice
        // must explain.
        Scanner.engine = engine(listOf(true, true), 200, "N", folders)
        state.readScanner(device, Scanner.Choice(dpi = 300), request); state.reading?.join()
        assertEquals(2, delivered.size)
        assertEquals(200, delivered[0].dpi)
        assertEquals(L("مُسح بدقة %lld، فالماسح لا يقبل الدقة المختارة", 200), state.notice)
        assertNull(state.message)

        // The second page is not a picture, so only one page is delivered and the message counts
        // one unread page.
        Scanner.engine = engine(listOf(true, false), 300, "N", folders)
        state.readScanner(device, Scanner.Choice(dpi = 300), request); state.reading?.join()
        assertEquals(1, delivered.size)
        assertEquals(L("لم تُقرأ %@ مما أرسله الماسح.", pagesLabel(1)), state.message)

        // An error end line must become the matching Scanner.Problem message. Each of the three
        // scans must also have removed its folder.
        Scanner.engine = engine(emptyList(), 300, "X\t0x80210003", folders)
        state.readScanner(device, Scanner.Choice(dpi = 300), request); state.reading?.join()
        assertEquals(Scanner.Problem("0x80210003").message, state.message)
        assertTrue(folders.size == 3 && folders.none { it.exists() }, "scan folders are removed")
    }
}
