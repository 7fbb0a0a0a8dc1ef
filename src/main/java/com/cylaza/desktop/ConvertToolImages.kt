/*
 * Writes the record's pages as images in the chosen format into its export folder, then reveals
 * that folder.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableState
import java.io.File

/** Image export into the record's export folder, then reveal. */
internal suspend fun exportImages(
    state: AppState, record: DocumentRecord, file: File, format: MutableState<String>,
) {
    val folder = state.exportFolder(record.name)
    io { Exporters.images(file, folder, record.name, format.value) }
    state.reveal(folder)
}
