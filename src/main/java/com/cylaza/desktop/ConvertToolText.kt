/*
 * Extracts the text of each page and rejects PDFs whose pages are all blank. It then writes Word
 * when the intent is WORD, otherwise a spreadsheet, and reveals the folder.
 */
package com.cylaza.desktop

import java.io.File

/** Word / Excel export of the PDF's text; fails on a text-free PDF. */
internal suspend fun exportPagesText(
    state: AppState, target: File, file: File, intent: ToolIntent,
) {
    // Keep the reason reported by TextFinder so the error can say why no
    // text was found, instead of a generic message.
    var why: String? = null
    val pages = io { TextFinder.pages(file) { why = it } }
    require(pages.any { it.isNotBlank() }) { why ?: L("لم يُعثر على نص في هذا المستند.") }
    io {
        // Word receives the page list, while the spreadsheet gets all pages joined by newlines.
        if (intent == ToolIntent.WORD) Exporters.docx(pages, target)
        else Exporters.xlsx(pages.joinToString("\n"), target)
    }
    state.reveal(target.parentFile)
}
