/*
 * Saves the editor model when invoked from a coroutine.
 */
package com.cylaza.desktop

internal class EditorSaveAction(private val model: EditorModel) {
    suspend operator fun invoke() = model.save()
}
