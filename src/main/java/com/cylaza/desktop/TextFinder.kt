/*
 * Gets the words or text of PDF pages, preferring the text embedded in the file and reading
 * rendered pages with OCR only when that text is missing. For single pages, OCR also needs
 * Ocr.available.
 */
package com.cylaza.desktop

import java.io.File

object TextFinder {
    /** Words on a page. Embedded text first; OCR only when there's none to read. */
    fun words(file: File, index: Int): List<PageWord> {
        // A failed extraction counts as no words, so the page goes on to OCR instead of throwing.
        val embedded = runCatching { Pdf.words(file, index) }.getOrDefault(emptyList())
        // With OCR unavailable, the empty list is returned as is.
        if (embedded.isNotEmpty() || !Ocr.available) return embedded
        return Ocr.read(Pdf.render(file, index, 1800)).lines.flatMap { it.words }
    }

    /** Whole-document text, one entry per page: the embedded text when there is more
     *  than a little of it across the document, otherwise each rendered page is read
     *  with OCR, calling [check] before each page and reporting any [problem]. */
    fun pages(
        file: File,
        language: String? = null,
        check: () -> Unit = {},
        problem: (String) -> Unit = {},
    ): List<String> {
        val count = Pdf.pageCount(file)
        val embedded = (0 until count).map { index ->
            runCatching { Pdf.text(file, index) }.getOrDefault("")
        }
        // The test sums over the whole document: pages with 12 and 9 non-blank characters (21)
        // return embedded text for both, even a blank page, while 20 or fewer sends every page to
        // OCR.
        if (embedded.sumOf { it.trim().length } > 20) return embedded
        return (0 until count).map { index ->
            check()
            Ocr.read(Pdf.render(file, index, 1800), language).also { result ->
                result.problem?.let(problem)
            }.text
        }
    }
}
