/*
 * Loads a picture file inside io and, if it decodes, hands the bitmap to place as an IMAGE element
 * on the current page.
 */
package com.cylaza.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File

/** Loads an image file off the disk and drops it on the current page. */
internal suspend fun loadAndPlaceImage(
    file: File,
    model: EditorModel,
    currentPage: State<Int>,
    sizes: List<Pair<Float, Float>>,
    listState: LazyListState,
    tool: MutableState<EditTool>,
) {
    val bitmap = io { Pictures.load(file, 1600) }
    // A null bitmap throws IllegalStateException with the file name in the message, so place is
    // never reached.
    checkNotNull(bitmap) { L("تعذّر قراءة الصورة «%@».", file.name) }
    place(model, currentPage, sizes, listState, tool, bitmap, PageElement.Kind.IMAGE, 0.45f)
}
