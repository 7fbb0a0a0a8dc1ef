/*
 * Merges the chosen documents' files into one new PDF record, then ends selection and opens the
 * merged record in the editor on its pages tool.
 */
package com.cylaza.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

internal suspend fun mergeSelected(state: AppState, chosen: List<DocumentRecord>, selected: SnapshotStateList<String>) {
    val merged = io {
        val out = File.createTempFile("merged", ".pdf")
        try {
            Pdf.merge(chosen.map { Library.file(it) }, out)
            Library.addPdf(out.readBytes(), L("مستند مدمج"))
        } finally {
            out.delete()
        }
    }
    // Selection ends only after the block returns, since an exception from the merge skips both
    // remaining steps.
    endSelection(state, selected)
    state.cover = Cover.Editor(merged.id, ToolIntent.PAGES)
}
