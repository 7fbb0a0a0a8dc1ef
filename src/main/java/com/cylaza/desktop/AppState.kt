/*
 * Holds the window-wide Compose state and turns user actions such as importing, scanning, saving,
 * copying and printing into coroutine jobs. Long work goes through run, which claims one busy slot
 * with a fresh token so that only the latest job clears the wait text. Reads and scans are also
 * kept in reading so they can be cancelled. Imports split files into PDFs for the library and
 * pictures that are decoded under a memory check, then show an editor, a preparation cover or the
 * documents list. When the chooser, saver and printer lambdas are set, they replace the native
 * dialogs, and opens turns off desktop calls.
 */
package com.cylaza.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.cylaza.desktop.imaging.ScanMode
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.HeadlessException
import java.awt.print.PrinterException
import java.awt.print.PrinterJob
import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.printing.PDFPageable

/**
 * Application-wide state: a handful of observed properties and the operations
 * that belong to the application itself.
 */
class AppState(val scope: CoroutineScope) {
    /**
     * The selected tab; a PDF-only import that adds several documents switches it to the documents
     * list.
     */
    var tab by mutableStateOf(Tab.HOME)

    /** Editor, preparation and tool sessions span the whole window. */
    var cover by mutableStateOf<Cover?>(null)

    /**
     * Wait text shown while a job from run holds the busy slot; null means idle, and dropped
     * refuses new files while it is set.
     */
    var busy by mutableStateOf<String?>(null)
    /**
     * Set for failures and partial results, while say fills notice with short confirmations.
     */
    var message by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    /**
     * Raised together with linkReason by allowPaid when the free uses are gone.
     */
    var linking by mutableStateOf(false)

    /** The message on the paywall. Set by the gate that ran out. */
    var linkReason by mutableStateOf<String?>(null)

    /** A dialog waiting for the user's answer, drawn over the window. */
    var prompt by mutableStateOf<Prompt?>(null)

    /** User selections that outlive the screen they were made on. */
    var filter by mutableStateOf("all")
    /**
     * Cleared, with filter reset to "all", when a PDF-only import adds several documents so that
     * they all show.
     */
    var folderId by mutableStateOf<String?>(null)
    var showFolders by mutableStateOf(false)
    var showCreate by mutableStateOf(false)

    /**
     * A tool intent that is not standalone waits here instead of opening a cover.
     */
    var pendingTool by mutableStateOf<ToolIntent?>(null)
    /**
     * The open scanner request; dropped clears it before importing dropped files.
     */
    var scanner by mutableStateOf<ScanRequest?>(null)
    var selecting by mutableStateOf(false)

    /** The main window, owner of the native file dialogs. */
    var frame: Frame? = null

    /**
     * Built once from this instance, so the document operations share this state.
     */
    val actions = DocumentActions(this)

    /** A document screen may take dropped files itself. It gets first say. */
    var onDrop: ((List<File>) -> Boolean)? = null

    /** Unsaved edits block quitting just like a running scan does. */
    var holdsUnsaved: (() -> Boolean)? = null

    /** The quit waiting for the user's answer. */
    var quitting by mutableStateOf<(() -> Unit)?>(null)

    /** The running scanner read; quitting asks first while it is active. */
    private var scanning: Job? = null

    /** Who the busy slot belongs to. See [run]. */
    internal var owner: Any? = null

    /** The read or scan running right now, if any. */
    var reading by mutableStateOf<Job?>(null)
        /**
         * Only readScanner, import and cancelReading change it.
         */
        private set

    /** Stands in for the native open dialog when set. */
    var chooser: ((String, Set<String>, Boolean) -> List<File>)? = null

    /** Stands in for the native save dialog when set. */
    var saver: ((String, String) -> File?)? = null

    /** Whether files and links are opened on the desktop. */
    var opens = true

    /** Stands in for the system print dialog when set. */
    var printer: ((File) -> Unit)? = null

    /**
     * Whether the heap still has room for one more decoded page. The reserve
     * is 45% of the heap, at most 800 MB; the `scanoor.room` property sets it
     * in megabytes instead.
     */
    internal fun roomForAPage(): Boolean {
        val runtime = Runtime.getRuntime()

        // The configured value is in megabytes and shl 20 turns it into bytes, e.g. 512 becomes
        // 536870912; without it a 1 GB heap gives 45% of 1073741824, which is 483183820 bytes,
        // under the 800 MB cap.
        val configured = System.getProperty("scanoor.room")?.toLongOrNull()
        val room = if (configured != null) configured shl 20 else minOf(800L shl 20, runtime.maxMemory() * 45 / 100)

        // Heap still allocatable: the maximum minus the part in use (total minus free), e.g. max
        // 1000 MB, total 600 MB, free 100 MB gives 500 MB.
        fun free(): Long = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        if (free() > room) return true

        // Collect garbage once before refusing.
        System.gc()
        // Measured again after the collection; a false result makes import stop decoding.
        return free() > room
    }

    /**
     * Puts wait into busy and launches work in scope, returning the Job so callers can keep or
     * cancel it.
     */
    fun run(wait: String, work: suspend () -> Unit): Job {
        // Only the job that holds the slot hands it back.
        val claim = Any()
        // A later run overwrites owner, so if an import then a copy start and the import ends
        // first, busy keeps the copy's text.
        owner = claim
        busy = wait
        // runTask turns a failure into a message and frees the slot only while it is still this
        // job's; after cancelReading owner is null, so busy is left alone.
        return scope.launch { runTask(work, claim) }
    }

    /** Runs [work] only while the free uses last or a subscription is linked. */
    fun paid(wait: String, work: suspend () -> Unit) {
        // The gate is checked before run, so a refusal never claims the busy slot.
        if (!allowPaid()) return
        // The use is counted only when the work returns without a failure.
        run(wait) { com.cylaza.desktop.paid(work) }
    }

    /**
     * Returns true when Licensing allows use; otherwise it fills linkReason, raises linking for
     * the paywall and returns false.
     */
    fun allowPaid(): Boolean {
        if (Licensing.canUse()) return true
        linkReason = L("انتهت الاستخدامات المجانية العشرة. اربط اشتراكك من الآيفون لتستمر بكل الميزات.")
        linking = true
        return false
    }

    fun say(text: String) { notice = text }

    fun choose(title: String, extensions: Set<String>, multiple: Boolean): List<File> {
        chooser?.let { return it(title, extensions, multiple) }
        val dialog = FileDialog(frame, title, FileDialog.LOAD)
        dialog.isMultipleMode = multiple
        // Shows patterns such as "*.jpg;*.png" in the name field of the dialog.
        dialog.file = extensions.joinToString(";") { "*.$it" }
        dialog.setFilenameFilter { _, name -> name.substringAfterLast('.', "").lowercase() in extensions }
        dialog.isVisible = true
        // Filtered again because not every platform's dialog applies the name filter; a name with
        // no dot has an empty extension and is dropped, and a dismissed dialog yields an empty
        // list.
        return dialog.files.orEmpty().filter { it.extension.lowercase() in extensions }
    }

    fun saveAs(title: String, name: String): File? {
        saver?.let { return it(title, name) }
        val dialog = FileDialog(frame, title, FileDialog.SAVE)
        // Characters not allowed in file names become underscores, e.g. "a/b:c" becomes "a_b_c".
        dialog.file = name.replace(Regex("""[\\/:*?"<>|]"""), "_")
        dialog.isVisible = true
        // A null file means the dialog was dismissed; otherwise the chosen directory and name are
        // joined.
        return dialog.file?.let { File(dialog.directory, it) }
    }

    /**
     * A named folder in Documents/Scanoor, created on demand. The
     * `scanoor.exports` property replaces Documents.
     */
    fun exportFolder(name: String): File {
        val base = System.getProperty("scanoor.exports")?.let(::File)
            ?: File(System.getProperty("user.home"), "Documents")
        // The name is sanitized like saveAs and cut to 80 characters; mkdirs leaves an existing
        // folder as it is, so it is reused.
        val folder = File(File(base, "Scanoor"), name.replace(Regex("""[\\/:*?"<>|]"""), "_").take(80))
        folder.mkdirs()
        return folder
    }

    fun reveal(file: File) {
        // Failures such as an unsupported desktop are swallowed, and nothing happens when opens is
        // false.
        if (opens) runCatching { Desktop.getDesktop().open(file) }
    }

    fun browse(link: String) {
        if (opens) runCatching { Desktop.getDesktop().browse(URI(link)) }
    }

    fun openDocument(record: DocumentRecord) { cover = Cover.Editor(record.id, ToolIntent.EDIT) }

    /**
     * Standalone intents get their own cover; the others are parked in pendingTool for another
     * screen to take.
     */
    fun launch(intent: ToolIntent) {
        if (intent.standalone) cover = Cover.Tool(intent)
        else pendingTool = intent
    }

    fun launch(intent: ToolIntent, id: String) {
        // Tools that run inside the editor open it on the document id; the others get a tool cover
        // that carries the id.
        cover = if (intent.inEditor) Cover.Editor(id, intent) else Cover.Tool(intent, id)
    }

    /** The device itself when it can scan; otherwise its pictures. */
    fun scan(mode: ScanMode = ScanMode.DOCUMENT) {
        if (mode == ScanMode.DOCUMENT && Scanner.available) {
            // The request's callback turns the pages it receives into a preparation cover in
            // document mode.
            scanner = ScanRequest { cover = Cover.Prepare(it, ScanMode.DOCUMENT) }
            return
        }
        scanPictures(mode)
    }

    /** Reads pages from the scanner device. Quitting waits for this job. */
    fun readScanner(device: Scanner.Device, choice: Scanner.Choice, request: ScanRequest) {
        // The job goes into both reading, which can be cancelled and is cleared on completion, and
        // scanning, which quitting and dropping check with isActive.
        val scan = run(L("جارٍ المسح… قد يستغرق ذلك دقيقة أو أكثر")) {
            readScannerJob(device, choice, request)
        }
        reading = scan
        scanning = scan
        // The identity check keeps an older read that completes late from clearing a newer one.
        scan.invokeOnCompletion { if (reading === scan) reading = null }
    }

    /** A fresh temporary folder for one scan; folders of earlier scans are deleted first. */
    internal fun newScanFolder(): File {
        // listFiles returns null when the temp folder cannot be listed, and then nothing is
        // deleted.
        File(System.getProperty("java.io.tmpdir"))
            .listFiles { file -> file.isDirectory && file.name.startsWith("scanoor-scan") }
            ?.forEach { it.deleteRecursively() }
        return Files.createTempDirectory("scanoor-scan").toFile()
    }

    fun scanPictures(mode: ScanMode = ScanMode.DOCUMENT) {
        val title = when (mode) {
            ScanMode.TEXT -> L("اختر صورة الورقة")
            ScanMode.ID_CARD -> L("اختر صورتي وجهي البطاقة")
            ScanMode.BOOK -> L("اختر صور صفحات الكتاب")
            else -> L("اختر صور الأوراق أو ملفات PDF")
        }
        // Only document mode accepts PDFs, and only text mode picks a single file.
        val kinds = if (mode == ScanMode.DOCUMENT) PICTURES + "pdf" else PICTURES
        import(choose(title, kinds, mode != ScanMode.TEXT), mode)
    }

    /**
     * Brings files in, pictures or PDFs alike. PDFs go into the library;
     * pictures are decoded and prepared like a scan.
     */
    fun import(files: List<File>, mode: ScanMode = ScanMode.DOCUMENT) {
        // The PDF match ignores case; other extensions are left out, and when nothing matches no
        // job starts.
        val pdfs = files.filter { it.extension.equals("pdf", true) }
        val pictures = files.filter { it.extension.lowercase() in PICTURES }
        if (pdfs.isEmpty() && pictures.isEmpty()) return

        val read = run(L("جارٍ قراءة الملفات…")) {
            val kept = ArrayList<DocumentRecord>()
            try {
                val scan = withContext(Dispatchers.IO) {
                    val scanned = Ref.ObjectRef<Cover.Prepare?>()
                    importPdfsAndPhotos(pdfs, pictures, scanned, kept, this@AppState)
                    scanned.element
                }
                // When the library returns a cover, that cover is shown and the rest of the import
                // is skipped.
                if (scan != null) { cover = scan; return@run }
                if (pictures.isEmpty()) {
                    // PDF-only import: one document opens in the editor, none does nothing, and
                    // several switch to the documents list.
                    when (kept.size) {
                        1 -> cover = Cover.Editor(kept[0].id, ToolIntent.EDIT)
                        0 -> Unit
                        else -> { tab = Tab.DOCUMENTS; filter = "all"; folderId = null; say(L("أضيفت %lld مستندات", kept.size)) }
                    }
                    return@run
                }
                val unreadable = ArrayList<String>()
                // Pictures left out because memory ran short: with 10 pictures and a failed check
                // at index 6, 4.
                val left = Ref.IntRef()
                val decoded = withContext(Dispatchers.Default) {
                    readPhotoPages(pictures, this@AppState, left, unreadable, mode)
                }
                val skipped = left.element
                // A read cancelled meanwhile shows nothing.
                coroutineContext.ensureActive()
                // Pages already decoded are shown even when some pictures were skipped.
                if (decoded.isNotEmpty()) cover = Cover.Prepare(decoded, mode)
                if (skipped > 0 && decoded.isEmpty()) {
                    message = L("ذاكرة هذا الكمبيوتر لا تتسع لهذه الصور الآن. أغلق ما لا تحتاجه من البرامج ثم حاول مرة أخرى.")
                    return@run
                }
                if (skipped > 0) {
                    // With 10 pictures and 4 skipped, the counts read 6 of 10.
                    message = L("أُحضرت %lld من %lld صور: ذاكرة هذا الكمبيوتر لا تتسع للباقي في مرة واحدة. احفظ هذه أولًا ثم أحضر الباقي.", pictures.size - skipped, pictures.size)
                    return@run
                }
                // Reached only when nothing was skipped, since both skipped branches return first.
                if (unreadable.isNotEmpty()) message =
                    L("تعذّرت قراءة %@. الصيغ المقروءة: JPEG وPNG وBMP وGIF وTIFF.", unreadable.joinToString("، "))
            } catch (cancelled: CancellationException) {
                // Documents added by a cancelled import are removed again.
                withContext(NonCancellable + Dispatchers.IO) { removeAddedRecords(kept) }
                // Rethrown so the job ends as cancelled; the cleanup ran under NonCancellable so
                // it finishes despite the cancellation.
                throw cancelled
            }
        }
        reading = read
        read.invokeOnCompletion {
            if (reading === read) reading = null
        }
    }

    /** Cancels the running read and frees the busy slot. */
    fun cancelReading() {
        // busy is cleared at once rather than in the job's finally block, and the null owner keeps
        // that block from clearing a slot a newer job may claim.
        reading?.cancel()
        reading = null
        owner = null
        busy = null
    }

    fun saveCopies(records: List<DocumentRecord>) {
        if (records.isEmpty()) return
        if (records.size == 1) {
            val record = records[0]
            // A dismissed save dialog returns before any job starts.
            val target = saveAs(L("حفظ نسخة من المستند"), "${record.name}.pdf") ?: return
            run(L("جارٍ الحفظ…")) {
                io { Watermark.stampPdf(Library.file(record), target) }
                say(L("حُفظت النسخة"))
                reveal(target.parentFile)
            }
        } else {
            run(L("جارٍ الحفظ…")) {
                // The folder is named from the current time as year-month-day hour.minute, with
                // dots between hour and minute.
                val folder = exportFolder(SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.ENGLISH).format(Date()))
                io { for (record in records) Watermark.stampPdf(Library.file(record), unused(folder, record.name)) }
                reveal(folder)
            }
        }
    }

    /** A PDF name in [folder] that no file takes yet. */
    private fun unused(folder: File, name: String): File {
        // Names are cut to 100 characters; a taken "Report.pdf" leads to "Report (2).pdf", then
        // "Report (3).pdf".
        val clean = name.replace(Regex("""[\\/:*?"<>|]"""), "_").take(100)
        var candidate = File(folder, "$clean.pdf")
        var n = 2
        while (candidate.exists()) { candidate = File(folder, "$clean ($n).pdf"); n++ }
        return candidate
    }

    fun copyFiles(records: List<DocumentRecord>) =
        run(L("جارٍ التجهيز…")) {
            val files = io { records.map(Library::exportCopy) }
            // A false result from the clipboard shows an error instead of the confirmation.
            if (Clipboard.putFiles(files)) say(L("نُسخ الملف؛ الصقه في مجلد أو رسالة"))
            else message = L("تعذّر الوصول إلى الحافظة.")
        }

    fun print(record: DocumentRecord) =
        run(L("جارٍ تجهيز الطباعة…")) {
            val failure = io {
                // Failures are kept as a value so the message is chosen after io returns.
                runCatching {
                    val pdf = Library.exportCopy(record)
                    val custom = printer
                    if (custom != null) custom(pdf)
                    else Loader.loadPDF(pdf).use { document ->
                        val job = PrinterJob.getPrinterJob()
                        job.jobName = record.name
                        job.setPageable(PDFPageable(document))
                        // A cancelled print dialog prints nothing and reports no error.
                        if (job.printDialog()) job.print()
                    }
                }.exceptionOrNull()
            }
            // Printer and headless failures get a message about installing a printer; everything
            // else goes through problem.
            if (failure != null) message = if (failure is PrinterException || failure is HeadlessException)
                L("تعذّرت الطباعة. تأكد أن طابعة مثبّتة على هذا الكمبيوتر.") else problem(failure)
        }

    companion object {
        /**
         * Lowercase only; callers lowercase an extension before testing it.
         */
        val PICTURES = setOf("jpg", "jpeg", "png", "bmp", "gif", "tif", "tiff")

        /** Why an operation the user asked for could not be completed. */
        fun problem(failure: Throwable): String = when (failure) {
            is InvalidPasswordException ->
                L("هذا الملف محمي بكلمة مرور، فلا يمكن فتحه هنا.")
            is IllegalArgumentException, is IllegalStateException ->
                // These carry their own message for the user.
                failure.message?.takeIf(String::isNotBlank) ?: L("تعذّر إكمال العملية.")
            is OutOfMemoryError -> L("الملف أكبر مما تتسع له ذاكرة هذا الكمبيوتر الآن. أغلق برامج أخرى ثم أعد المحاولة.")
            is IOException -> L("تعذّر قراءة الملف أو حفظه. تأكد أنه ملف سليم وغير مفتوح في برنامج آخر.")
            else -> L("تعذّر إكمال العملية.")
        }
    }

    /**
     * Whether quitting has to wait for the user's answer: a scan is running or
     * edits are unsaved. Remembers [quit] for that answer.
     */
    fun asksBeforeQuitting(quit: () -> Unit): Boolean {
        // quit is stored only when the user must be asked, and the answer is expected to call
        // quitting.
        val busy = scanning?.isActive == true || holdsUnsaved?.invoke() == true
        if (busy) quitting = quit
        return busy
    }

    fun dropped(files: List<File>) {
        if (files.isEmpty()) return
        // A document screen may take the files itself.
        if (onDrop?.invoke(files) == true) return
        // Checked in order: an active scan, then an open cover, then a busy job; only when all are
        // clear does it drop the scanner request and import.
        when {
            scanning?.isActive == true -> say(L("انتظر حتى ينتهي المسح، أو ألغه، ثم أضف الملفات"))
            cover != null -> say(L("أغلق هذه الشاشة أولًا لإضافة ملفات جديدة"))
            busy != null -> say(L("انتظر حتى ينتهي العمل الجاري، ثم أضف الملفات"))
            else -> {
                scanner = null
                import(files)
            }
        }
    }
}
