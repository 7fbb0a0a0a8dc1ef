/*
 * Shows one page of the editor's lazy list as a PageView and turns its gestures into writes on
 * shared mutable states. The caller owns the tool, colour and shape states, and this item reads
 * them. Adding text, editing an element or editing a word each writes a TextRequest into
 * textRequestState.
 */
package com.cylaza.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of one page item in the editor's lazy page list.
internal class EditorItemContent(
    private val model: EditorModel,
    private val wide: Float,
    private val state: AppState,
    private val toolState: MutableState<EditTool>,
    private val colourState: MutableState<Int>,
    private val shapeState: MutableState<PageElement.Kind>,
    private val textRequestState: MutableState<TextRequest?>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // Reading the values during composition subscribes this item, so changing the tool, colour
        // or shape recomposes the page.
        val tool = toolState.value
        val colour = colourState.value
        val shape = shapeState.value
        PageView(
            model = model,
            page = index,
            tool = tool,
            colour = colour,
            shape = shape,
            modifier = Modifier.width(wide.dp).padding(horizontal = 0.dp),
            onAddText = { x, y -> textRequestState.value = TextRequest(index, x, y, colour = colour) },
            onEditText = { el -> textRequestState.value = TextRequest(el.page, el.x, el.y, el) },
            onEditWord = { word, background ->
                // Editing existing page words is only available in the paid version.
                if (state.allowPaid()) {
                    // The request is anchored at the word's top-left corner. When allowPaid() is
                    // false nothing is written and the click is ignored.
                    textRequestState.value = TextRequest(index, word.left, word.top, word = word, background = background)
                }
            },
        )
    }
}
