package com.cylaza.desktop

import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread

/**
 * Reads the words out of a page image.
 *
 * On Windows that is Windows' own text recognition, driven from the bundled
 * `ocr.ps1`; elsewhere it is Tesseract, when it is installed.
 */
object Ocr {
    /**
     * The os.name property is read once, when the object first loads. A missing property counts as
     * not Windows, and this flag alone decides which engine `found` builds.
     */
    private val windows = (System.getProperty("os.name") ?: "").startsWith("Windows")

    /** One recognised line: its text and the words it is made of. */
    data class Line(val text: String, val words: List<PageWord>)

    /**
     * Every field has a default, so any failure can be returned as a Reading with only `problem`
     * set. Callers check `problem` instead of catching exceptions.
     */
    data class Reading(
        val lines: List<Line> = emptyList(),
        val language: String? = null,
        val available: List<String> = emptyList(),
        /** Why nothing was read, when that is the answer. */
        val problem: String? = null,
    ) {
        // The lines joined with newlines, in the order the engine returned them, or empty when
        // nothing was recognised.
        val text: String get() = lines.joinToString("\n") { it.text }
    }

    /**
     * A single-method interface, so a lambda can be assigned to `engine`. Implementations may
     * throw, because read() turns any Throwable into a problem.
     */
    fun interface Engine {
        fun read(image: BufferedImage, language: String?): Reading
    }

    /** When set, used instead of the engine found on this system. */
    @Volatile
    var engine: Engine? = null

    /**
     * On first use, the bundled ocr.ps1 resource is copied into the cache folder, because
     * powershell.exe -File needs a real path. The copy is rewritten once in each process, the
     * first time a Windows read asks for it.
     */
    private val script: File by lazy {
        File(Library.home, "Cache/ocr.ps1").apply {
            parentFile.mkdirs()
            Ocr::class.java.getResourceAsStream("/ocr.ps1")!!.use { source ->
                FileOutputStream(this).use { source.copyTo(it) }
            }
        }
    }

    /**
     * Worked out once per process. On Windows this is always the script engine. Elsewhere it is a
     * Tesseract engine only if one of the fixed paths is executable, and otherwise null.
     */
    private val found: Engine? by lazy {
        when {
            windows -> Engine(::windowsRead)
            else ->
                tesseract()?.let { path ->
                    Engine { image, language -> tesseractRead(path, image, language) }
                }
        }
    }

    val available: Boolean get() = (engine ?: found) != null

    fun read(
        image: BufferedImage,
        language: String? = null,
    ): Reading {
        // The override is looked up on every call, so setting `engine` later takes effect on the
        // next read.
        val engine = engine ?: found
        if (engine != null) {
            return try {
                engine.read(image, language)
            } catch (failure: Throwable) {
                // Any Throwable, Errors included, becomes a problem. Its message is used, or its
                // toString when the message is null.
                Reading(problem = failure.message ?: failure.toString())
            }
        }
        return Reading(
            problem = L("قراءة النص من الصور تعمل على ويندوز ١٠ و١١."),
        )
    }

    private fun windowsRead(
        image: BufferedImage,
        preferred: String?,
    ): Reading {
        // The temporary PNG is deleted in the finally block on every exit path, including the
        // timeout return.
        val picture = File.createTempFile("ocr", ".png")
        try {
            // Write an opaque copy of the image for the recognizer.
            ImageIO.write(Pictures.opaque(image), "png", picture)
            val command =
                mutableListOf(
                    "powershell.exe",
                    "-NoProfile",
                    "-NonInteractive",
                    "-ExecutionPolicy",
                    "Bypass",
                    "-File",
                    script.path,
                    picture.path,
                )
            if (preferred != null) command.add(preferred)
            // Stderr is merged into stdout, so PowerShell's own error text reaches parse, whose
            // fallback can turn it into the problem.
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            // Closing stdin at once gives the process end-of-input, so nothing it reads from
            // standard input can hold it waiting.
            process.outputStream.close()
            // The output is read on another thread, so a script that never closes it still meets
            // the 120-second wait and is stopped.
            var output = ""
            val reader = thread(isDaemon = true, name = "ocr-output") { output = process.inputStream.bufferedReader().readText() }
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return Reading(problem = L("تأخرت قراءة النص كثيرًا فأُوقفت."))
            }
            reader.join()
            return parse(output, image.width, image.height)
        } finally {
            picture.delete()
        }
    }

    /** Parse ocr.ps1's tab-separated output into a [Reading]. */
    fun parse(
        output: String,
        width: Int,
        height: Int,
    ): Reading {
        val lines = mutableListOf<Line>()
        var text: String? = null
        var words = mutableListOf<PageWord>()
        var language: String? = null
        var available: List<String> = emptyList()
        var problem: String? = null

        // This adds the pending line together with the words gathered since its L row, then starts
        // a fresh word list. W rows that arrive before any L row are thrown away when the next
        // line opens.
        fun closeLine() {
            text?.let { lines.add(Line(it, words)) }
            text = null
            words = mutableListOf()
        }

        for (raw in output.lineSequence()) {
            // Trimming the trailing \r keeps CRLF endings out of the last field. Text fields that
            // contain tabs are rejoined with single spaces further on.
            val fields = raw.trimEnd('\r').split('\t')
            // The BOM is stripped so that a leading U+FEFF on the first row does not hide its tag.
            // Unknown tags are ignored.
            when (fields[0].removePrefix("\uFEFF")) {
                "L" -> {
                    closeLine()
                    text = fields.drop(1).joinToString(" ")
                }
                "W" -> {
                    // A row with fewer than six fields, an unparsable number or a zero page size
                    // is skipped rather than failing the whole reading.
                    if (fields.size >= 6) {
                        val left = fields[1].toFloatOrNull()
                        val top = fields[2].toFloatOrNull()
                        val wordWidth = fields[3].toFloatOrNull()
                        val wordHeight = fields[4].toFloatOrNull()
                        if (left != null && top != null && wordWidth != null && wordHeight != null &&
                            width > 0 && height > 0
                        ) {
                            // Pixels become fractions of the page. For example, left 50, top 20,
                            // width 100 and height 10 on a 200 by 100 image give left 0.25, top
                            // 0.2, right 0.75 and bottom 0.3.
                            words.add(
                                PageWord(
                                    text = fields.drop(5).joinToString(" "),
                                    left = left / width,
                                    top = top / height,
                                    right = (left + wordWidth) / width,
                                    bottom = (top + wordHeight) / height,
                                ),
                            )
                        }
                    }
                }
                "E" -> language = fields.getOrNull(1)
                "A" ->
                    available =
                        (fields.getOrNull(1) ?: "")
                            .split(',')
                            .filter { it.isNotBlank() }
                "X" -> problem = fields.drop(1).joinToString(" ")
            }
        }
        closeLine()
        // W rows without an L row never reach lines, so output made only of them still counts as
        // nothing and falls through to this check.
        if (problem == null && language == null && lines.isEmpty() &&
            available.isEmpty() && output.isNotBlank()
        ) {
            // Nothing came in the script's own format; report the start of what was printed.
            problem = output.trim().lines().first().take(200)
        }
        // A script report containing "no recognizer" is replaced by a localized message passed
        // through L.
        if (problem?.contains("no recognizer") == true) {
            problem =
                L(
                    "لا توجد في ويندوز لغة مثبتة لقراءة النص. أضف لغة من الإعدادات ← " +
                        "الوقت واللغة ← اللغة.",
                )
        }
        return Reading(lines, language, available, problem)
    }

    /**
     * Only these fixed locations are checked, and the first executable one wins. PATH is not
     * searched.
     */
    private fun tesseract(): String? =
        listOf("/opt/homebrew/bin/tesseract", "/usr/local/bin/tesseract", "/usr/bin/tesseract")
            .firstOrNull { File(it).canExecute() }

    private fun tesseractRead(
        path: String,
        image: BufferedImage,
        preferred: String?,
    ): Reading {
        val picture = File.createTempFile("ocr", ".png")
        try {
            ImageIO.write(Pictures.opaque(image), "png", picture)
            // --list-langs prints a header line first, hence drop(1), and the osd entry is
            // removed. This list drives the choice below. For example, preferred "en" with only
            // ara installed gives "ara". Preferred "fr" with ara and eng installed gives
            // "ara+eng". An empty list returns a problem.
            val installed =
                ProcessBuilder(path, "--list-langs").redirectErrorStream(true).start().let { p ->
                    p.inputStream.bufferedReader().readLines().drop(1)
                        .map(String::trim).filter { it.isNotEmpty() && it != "osd" }
                        .also { p.waitFor() }
                }
            // The requested language if installed, else Arabic and English together,
            // else whatever language is installed first.
            val language =
                when (preferred) {
                    "ar" -> "ara"
                    "en" -> "eng"
                    else -> null
                }?.takeIf { it in installed }
                    ?: listOf("ara", "eng").filter { it in installed }.joinToString("+")
                        .ifEmpty { installed.firstOrNull() ?: return Reading(problem = "tesseract has no language") }
            // The "-" output target sends results to stdout, and the tsv config selects
            // tab-separated output. Stderr is discarded, so only the table reaches parseTsv.
            val process =
                ProcessBuilder(path, picture.path, "-", "-l", language, "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor(120, TimeUnit.SECONDS)
            val reading = parseTsv(output, image.width, image.height)
            // Language and the installed list are filled in here because the TSV carries neither
            // of them.
            return reading.copy(language = language, available = installed)
        } finally {
            picture.delete()
        }
    }

    /** Tesseract's TSV, level-5 (word) rows, grouped back into lines. */
    fun parseTsv(
        output: String,
        width: Int,
        height: Int,
    ): Reading {
        // Rows are keyed by block, paragraph and line number, so the words of one line collect
        // together. Insertion order keeps lines in the order Tesseract first reports them.
        val lines = LinkedHashMap<String, MutableList<PageWord>>()
        for (row in output.lineSequence().drop(1)) {
            val column = row.split('\t')
            // Only level-5 word rows with non-blank text count. The header row was already
            // dropped, and rows with fewer than twelve columns are skipped.
            if (column.size < 12 || column[0] != "5" || column[11].isBlank()) continue
            val key = "${column[2]}/${column[3]}/${column[4]}"
            val left = column[6].toFloat()
            val top = column[7].toFloat()
            lines.getOrPut(key) { mutableListOf() }.add(
                PageWord(
                    column[11], left / width, top / height,
                    (left + column[8].toFloat()) / width,
                    (top + column[9].toFloat()) / height,
                ),
            )
        }
        // Each line's text is its words joined by single spaces, in row order. Language and
        // available stay empty here.
        return Reading(lines.values.map { Line(it.joinToString(" ") { word -> word.text }, it) })
    }
}
