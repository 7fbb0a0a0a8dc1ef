/*
 * Recognizes text in the file for the chosen language, reporting problems through problemState. It
 * joins the pages with blank lines, trims the result and sets done.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableState
import java.io.File

/** التعرّف على الحروف في ملف. */
internal suspend fun recognizeText(
    file: File,
    languageState: MutableState<String>,
    problemState: MutableState<String>,
    textState: MutableState<String>,
    doneState: MutableState<Boolean>,
) {
    val pages = io {
        TextFinder.pages(file, languageState.value) { problemState.value = it }
    }
    textState.value = pages.joinToString("\n\n").trim()
    doneState.value = true
}
