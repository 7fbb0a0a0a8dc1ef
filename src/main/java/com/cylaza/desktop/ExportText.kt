/*
 * Writes the current text to the target file, then reveals the folder holding it.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableState
import java.io.File

/** حفظ النص كملف جديد وإظهار مجلده. */
internal suspend fun exportText(state: AppState, target: File, textState: MutableState<String>) {
    io { Exporters.text(textState.value, target) }
    state.reveal(target.parentFile)
}
