/*
 * Adds the original file's bytes to Library as a PDF named by the current name value, then passes
 * the record and mode to onSaved.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableState
import com.cylaza.desktop.imaging.ScanMode
import java.io.File

internal suspend fun reviewSaveOriginal(
    onSaved: (DocumentRecord, ScanMode) -> Unit,
    mode: ScanMode,
    original: File,
    name: MutableState<String>,
) {
    val rec =
        io {
            Library.addPdf(original.readBytes(), name.value)
        }
    onSaved(rec, mode)
}
