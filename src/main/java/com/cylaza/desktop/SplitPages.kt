/*
 * Copies pages from a PDF into new library documents, either one document per page or one document
 * holding the selected pages. It then switches to the all-documents view with no folder and
 * closes.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableState
import java.io.File

/** تقسيم الملف: صفحات مختارة في ملف واحد، أو كل صفحة على حدة. */
internal suspend fun splitPages(
    state: AppState,
    onClose: () -> Unit,
    count: Int,
    file: File,
    pages: List<Int>,
    record: DocumentRecord,
    eachState: MutableState<Boolean>,
) {
    io {
        val out = File.createTempFile("pages", ".pdf")
        if (eachState.value) {
            // This branch ignores pages and walks every page up to count, reusing one temp file.
            // Index 0 is labelled with number(1).
            for (page in 0 until count) {
                Pdf.pages(file, out, listOf(page))
                Library.addPdf(out.readBytes(), "${record.name} - ${number(page + 1)}")
            }
        } else {
            Pdf.pages(file, out, pages)
            Library.addPdf(out.readBytes(), record.name + " - " + L("مقتطف"))
        }
        out.delete()
    }
    state.tab = Tab.DOCUMENTS
    state.filter = "all"
    state.folderId = null
    onClose()
}
