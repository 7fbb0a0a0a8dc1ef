/*
 * Saves the editor model when invoked from a coroutine.
 */
package com.cylaza.desktop

private class EditorSaveAction(private val model: EditorModel) {
    suspend operator fun invoke() = model.save()
}
