/*
 * Passes the text to Exporters.docx as chunks split at each triple newline, then reveals the
 * target's folder.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableState
import java.io.File

suspend fun exportTextAsDocx(
    state: AppState,
    target: File,
    textState: MutableState<String>,
) {
    io {
        val text = textState.value
        Exporters.docx(text.split("\n\n\n"), target)
    }
    state.reveal(target.parentFile)
}
