/*
 * Drives a document scanner either through a bundled PowerShell script or through an injected
 * Engine, turning tab-separated output lines into devices, pages and problems. Both devices and
 * scan go through run, which prefers engine and otherwise starts powershell; each handler switches
 * on the first field that parts splits off. powershell starts the process on the IO dispatcher,
 * reads its output on a daemon thread into a queue, and polls that queue from the coroutine so
 * that a silence limit can end the run with SILENT. The only shared mutable state is engine, which
 * is read again on every run.
 */
package com.cylaza.desktop

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The PC's scanner.
 *
 * On Windows, scan.ps1 is run under PowerShell and reports what it finds and every page it writes,
 * one tab-separated line at a time. Where an [Engine] is set, the same commands go to it instead.
 */
object Scanner {

    val RESOLUTIONS = listOf(150, 200, 300, 600)

    /** The exit code reported when the script stayed silent for too long and was stopped. */
    const val SILENT = Int.MIN_VALUE

    /**
     * Volatile so that a value set on one thread is seen by a later run on another; when set, it
     * wins over PowerShell even on Windows.
     */
    @Volatile var engine: Engine? = null

    /**
     * A missing os.name property becomes an empty string, so windows is false.
     */
    private val windows = (System.getProperty("os.name") ?: "").startsWith("Windows")

    /** True where there is something to scan WITH: an [Engine], or Windows. */
    val available: Boolean get() = engine != null || windows

    /** The running copy of the script, written once and then reused. */
    internal val script: File by lazy {
        // The copy is made once per process, on first access, and overwrites any file already at
        // this path.
        File(Library.home, "Cache/scan.ps1").also { target ->
            target.parentFile.mkdirs()
            // If the resource is absent, the !! throws and the lazy initializer fails on that
            // access.
            Scanner::class.java.getResourceAsStream("/scan.ps1")!!.use { source ->
                target.outputStream().use(source::copyTo)
            }
        }
    }

    /** Marks the end of the script's output in the queue it is read into. */
    private val END = Any()

    enum class Source(val raw: String, val title: String) {
        AUTO("auto", "تلقائي"),
        GLASS("flatbed", "الزجاج"),
        FEEDER("feeder", "ملقّم الأوراق") }

    /** What to scan; [raw] is the name handed to the script. */
    enum class Area(val raw: String, val title: String) {
        /** A sheet of paper. */
        A4("a4", "ورقة A4"),
        /** Everything the device will take. */
        ALL("full", "كل مساحة الماسح") }

    data class Device(val id: String, val name: String)

    /** The user's choice. */
    data class Choice(
        val dpi    : Int    = 300,
        val source : Source = Source.AUTO,
        val area   : Area   = Area.A4)

    /** What the driver said; [message] turns it into words. */
    data class Problem(val code: String, val detail: String = "") {
        /**
         * Codes are lowercased, so mixed-case codes from the script still match; unknown codes,
         * including the empty code from stopped, fall to else, which adds up to 300 characters of
         * detail wrapped in Unicode isolate marks so it does not reorder the surrounding
         * right-to-left text.
         */
        val message: String get() = when (code.lowercase()) {
            "noscanner"  -> L("لم يعد الماسح موجودًا. تأكد أنه يعمل ومتصل ثم ابحث من جديد.")
            "nofeeder"   -> L("لم يتمكن الماسح من استعمال ملقّم الأوراق. اختر «الزجاج» أو «تلقائي».")
            "silent"     -> L("لم يردّ الماسح مدة طويلة، فأُوقف المسح.")
            "0x80040154" -> L("خدمة المسح في ويندوز غير متاحة على هذا الكمبيوتر.")
            "0x8021000a", "0x80210005" -> L("الماسح لا يردّ. تأكد أنه يعمل وعلى الشبكة نفسها أو موصول بالكمبيوتر.")
            "0x8021000d", "0x80210006" -> L("الماسح مشغول. أغلق أي برنامج آخر يمسح منه ثم أعد المحاولة.")
            "0x80210002" -> L("علقت ورقة في الماسح. أخرجها ثم أعد المحاولة.")
            "0x80210003" -> L("ملقّم الأوراق فارغ. ضع الأوراق فيه، أو امسح من الزجاج.")
            "0x80210004" -> L("تعذّر سحب الورقة من الملقّم. أعد وضع الأوراق ثم حاول مرة أخرى.")
            "0x80210007" -> L("الماسح ما زال يستعد. انتظر قليلًا ثم أعد المحاولة.")
            "0x80210008" -> L("الماسح ينتظرك: انظر إلى شاشته وأوراقه ثم أعد المحاولة.")
            "0x80210009", "0x80210015" -> L("لم يعد الماسح موجودًا. تأكد أنه يعمل ومتصل ثم ابحث من جديد.")
            "0x80210010", "0x80210016" -> L("غطاء الماسح مفتوح. أغلقه ثم أعد المحاولة.")
            else -> L("تعذّر المسح.") + if (detail.isBlank()) "" else "\n\u2068${detail.take(300)}\u2069"
        }
    }

    /** How an attempt ended: pages delivered, the resolution used, and what stopped it, if anything. */
    data class Outcome(val pages: Int, val dpi: Int, val problem: Problem? = null)

    /** The inventory, and what went wrong while taking it, if anything. */
    data class Found(val devices: List<Device> = emptyList(), val problem: Problem? = null)

    /** Runs the script's commands elsewhere, passing back each line it prints; returns the exit code. */
    interface Engine {
        /**
         * The exit code reaches stopped unchanged, so an engine returning SILENT also yields the
         * "silent" problem.
         */
        suspend fun run(arguments: List<String>, line: suspend (String) -> Unit): Int
    }

    /** Finds the scanners, or reports why there are none. */
    suspend fun devices(): Found {
        val devices = ArrayList<Device>()
        var problem: Problem? = null
        var said = ""
        // Allows 90 seconds between lines; any unrecognised non-blank line is kept in said, so the
        // last one wins.
        val exit = run(listOf("list"), 90) { raw ->
            val parts = Scanner.parts(raw)
            when (parts[0]) {
                "N" -> {}
                // S <id> <name>: a device; a blank name falls back to the id.
                "S" -> if (parts.size >= 3 && parts[1].isNotBlank())
                    devices += Device(parts[1], parts[2].ifBlank { parts[1] })
                "X" -> problem = Scanner.problem(parts)
                else -> if (raw.isNotBlank()) said = raw.trim()
            } }
        // Applies only when nothing was found, no X line came and the exit was nonzero: exit 1
        // with a last line of "Access denied" gives Problem("", "Access denied"), while a zero
        // exit with no devices returns an empty list and no problem.
        if (devices.isEmpty() && problem == null && exit != 0) problem = stopped(exit, said)
        return Found(devices, problem) }

    /**
     * Scans one document and hands each page to [page] as it lands, with the resolution in effect.
     * When [page] returns false, no further pages are handed over and the script is asked to stop.
     */
    suspend fun scan(
        device: String, choice: Choice, folder: File,
        page: suspend (File, Int) -> Boolean,
    ): Outcome {
        // Starts at the requested value; a D line replaces it, and each page is handed whatever
        // value is current when it arrives.
        var dpi = choice.dpi
        var count = 0
        var wanted = true
        var done = false
        var problem: Problem? = null
        var said = ""

        val arguments = listOf("scan",
            "-Id", device, "-Folder", folder.path, "-Dpi", "${choice.dpi}",
            "-Source", choice.source.raw, "-Area", choice.area.raw)

        // The 600-second limit is between lines, not for the whole scan.
        val exit = run(arguments, 600) { raw ->
            val parts = Scanner.parts(raw)
            when (parts[0]) {
                // D <dpi>: the resolution the scanner actually uses.
                "D" -> parts.getOrNull(1)?.toIntOrNull()?.takeIf { it > 0 }?.let { dpi = it }
                "N" -> done = true
                // P <…> <file>: a page written into the folder.
                "P" -> {
                    // Only the name part of the third field is kept and resolved inside folder, so
                    // "sub/page1.png" becomes folder/page1.png.
                    val file = parts.getOrNull(2)?.takeIf { it.isNotBlank() }?.let { File(folder, File(it).name) }
                    // A listed file that is missing is skipped and not counted, and once wanted is
                    // false later pages are neither counted nor handed over.
                    if (wanted && file != null && file.isFile) {
                        count++
                        if (!page(file, dpi)) {
                            wanted = false
                            // The script looks for this file to know it should stop.
                            withContext(Dispatchers.IO) { File(folder, "stop").createNewFile() } } } }
                "U" -> {}
                "W" -> System.err.println("scan.ps1: the scanner refused property " +
                    "${parts.getOrNull(1)} (${parts.getOrNull(2)})")
                "X" -> problem = Scanner.problem(parts)
                else -> if (raw.isNotBlank()) said = raw.trim()
            } }

        // Without an N line or an X line, the run counts as stopped even if the exit code is 0;
        // count still reports the pages delivered so far.
        if (problem == null && !done) problem = stopped(exit, said)
        return Outcome(count, dpi, problem) }

    /** The script is ours and its output is ours: a plain split is all there is. */
    internal fun parts(line: String): List<String> = line.trimEnd('\r').removePrefix("\uFEFF").split('\t')

    /** X <code> <detail…> */
    internal fun problem(parts: List<String>): Problem =
        Problem(parts.getOrElse(1) { "" }, parts.drop(2).joinToString(" "))

    /**
     * Any exit code other than SILENT becomes an empty code carrying the last stray line as
     * detail.
     */
    private fun stopped(exit: Int, said: String): Problem =
        if (exit == SILENT) Problem("silent") else Problem("", said)

    /**
     * The silence limit applies only to PowerShell; an engine gets no timeout here.
     */
    private suspend fun run(arguments: List<String>, silence: Int, line: suspend (String) -> Unit): Int {
        engine?.let { return it.run(arguments, line) }
        return powershell(arguments, silence, line)
    }

    /** Runs the script; [silence] is how many seconds without output end it with [SILENT]. */
    private suspend fun powershell(arguments: List<String>, silence: Int, line: suspend (String) -> Unit): Int {
        // These live outside the IO block so that finally can clean up even if cancellation comes
        // right after the process starts.
        var started: Process? = null
        var hook: Thread? = null
        try {
            withContext(Dispatchers.IO) {
                val command = listOf("powershell.exe", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-File", script.path) + arguments
                // Merging stderr means script errors also arrive as lines, and one may end up as
                // the detail in stopped.
                val process = ProcessBuilder(command).redirectErrorStream(true).start()
                started = process
                // Kills the script if the app exits while it is still running.
                hook = Thread { process.destroyForcibly() }.also { Runtime.getRuntime().addShutdownHook(it) }
            }
            val process = checkNotNull(started)
            // Closing stdin keeps the script from waiting on input that never comes.
            process.outputStream.close()

            val printed = LinkedBlockingQueue<Any>()
            // Blocking reads happen on this thread so the coroutine stays free to time out; END is
            // queued even if reading fails.
            thread(isDaemon = true, name = "scan-output") {
                runCatching { process.inputStream.bufferedReader()
                    .forEachLine { printed.put(it) } }
                printed.put(END) }

            // heard is reset only after line returns, so time spent in the page callback never
            // counts as silence.
            var heard = System.nanoTime()
            while (true) {
                val next = printed.poll()
                if (next == null) {
                    // Returning here runs finally, which kills the still-running script.
                    if (System.nanoTime() - heard >= TimeUnit.SECONDS.toNanos(silence.toLong())) return SILENT
                    // delay is also where cancellation reaches this loop.
                    delay(100); continue }
                if (next === END) break
                line(next as String)
                heard = System.nanoTime()
            }

            // After END the output is closed; a process that has not exited within 10 seconds
            // yields -1.
            return withContext(Dispatchers.IO) {
                if (process.waitFor(10, TimeUnit.SECONDS)) process.exitValue() else -1 }
        } finally {
            started?.let {
                // NonCancellable lets the kill and its five-second wait finish even when the
                // caller was cancelled.
                if (it.isAlive) withContext(NonCancellable + Dispatchers.IO) { it.destroyForcibly().waitFor(5, TimeUnit.SECONDS) } }
            // removeShutdownHook throws once shutdown has begun, hence runCatching.
            hook?.let { runCatching { Runtime.getRuntime().removeShutdownHook(it) } }
        }
    }
}
