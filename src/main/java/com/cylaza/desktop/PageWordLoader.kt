/*
 * Loads one page's words, giving an empty list if extraction throws.
 */
package com.cylaza.desktop

internal class PageWordLoader(private val model: EditorModel, private val index: Int) {
    suspend operator fun invoke() = runCatching { TextFinder.words(model.file, index) }.getOrElse { emptyList() }
}
