package com.cylaza.desktop

/** A tap on a page at ([x], [y]), with what was hit there. */
internal data class TextRequest(
    val page: Int,
    val x: Float,
    val y: Float,
    val element: PageElement? = null,
    /** The word under the pointer, if any. */
    val word: PageWord? = null,
    /** The page's background colour as ARGB; opaque white by default. */
    val background: Int = -1,
    /** The colour chosen for new text, as ARGB; opaque black by default. */
    val colour: Int = 0xFF000000.toInt(),
)
