/*
 * Writes the slide deck to target inside io, then reveals its parent folder.
 */
package com.cylaza.desktop

import java.io.File

/** Exports the PDF as a slide deck, then reveals it. */
internal suspend fun exportPptx(state: AppState, target: File, file: File) {
    io { Exporters.pptx(file, target) }
    state.reveal(target.parentFile)
}
