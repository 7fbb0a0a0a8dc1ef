/*
 * Checks that Strings has English for every Arabic key the program passes to L. Keys come from L
 * call literals in the sources under src/main/java, plus values from enums and fixed labels. For
 * each key, the test switches to English and compares placeholders in order; reset restores Arabic
 * after each test.
 */
package com.cylaza.desktop

import com.cylaza.desktop.imaging.ScanLook
import com.cylaza.desktop.imaging.ScanMode
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class StringsTest {
    @AfterEach
    fun reset() { Strings.language = AppLanguage.ARABIC }

    private val literal = Regex(""""((?:[^"\\]|\\.)*)"""")
    /**
     * Matches a literal followed by any `+ "…"` pieces, so a key split across lines is read whole.
     */
    private val joined = Regex(""""(?:[^"\\]|\\.)*"(?:\s*\+\s*"(?:[^"\\]|\\.)*")*""")
    private val placeholder = Regex("""%(?:\d+\$)?(?:lld|ld|d|@|\.\d+f|f|%)""")

    /** Every string literal (joined where it is written in pieces) inside the brackets of each L(…) call in the program's sources. */
    private fun sourceKeys() = File("src/main/java").walk().filter { it.extension == "kt" }.flatMap { file ->
        val text = file.readText()
        // The lookbehind skips calls such as `x.L(` or names ending in L.
        Regex("""(?<![\w.])L\(""").findAll(text).map { call ->
            var depth = 1
            var end = call.range.last + 1
            // Counting nested brackets finds the bracket that closes this L call.
            while (depth > 0) { if (text[end] == '(') depth++ else if (text[end] == ')') depth--; end++ }
            joined.findAll(text.substring(call.range.last + 1, end - 1)).map { pieces ->
                literal.findAll(pieces.value).joinToString("") { it.groupValues[1].replace("\\n", "\n").replace("\\\"", "\"") }
            }
        }.flatten().filter { it.isNotEmpty() }
    }.toSet()

    @Test
    fun `English holds every key the program passes to L, with its placeholders in order`() {
        // Keys that reach L through values rather than literals.
        val values = ToolIntent.entries.map { it.raw } + ScanLook.entries.map { it.raw } + ScanMode.entries.map { it.raw } +
            EditTool.entries.map { it.raw } + Scanner.Source.entries.map { it.title } + Scanner.Area.entries.map { it.title } +
            PaperSize.entries.map { it.title } + listOf("مستطيل", "دائرة", "خط", "سهم", "صح", "خطأ", "العربية", "English", "العربية والإنجليزية")
        val keys = sourceKeys() + values
        // Guards against the scan silently finding nothing.
        assertTrue(keys.size > 250)
        Strings.language = AppLanguage.ENGLISH
        for (key in keys) {
            assertTrue(Strings.hasEnglish(key), "no English for «$key»")
            // For example, two `%lld` in the key must appear as two `%lld` in the English.
            assertEquals(placeholder.findAll(key).map { it.value }.toList(), placeholder.findAll(Strings.lookup(key)).map { it.value }.toList(), key)
        }
        assertEquals("2 of 10 free uses left", L("بقي %lld من %lld استخدامات مجانية", 2, 10))
    }
}
