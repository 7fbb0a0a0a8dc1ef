/*
 * Holds a word's text and its box; contains uses inclusive ranges, so a reversed box never
 * matches.
 */
package com.cylaza.desktop

/** كلمة بمربّعها في الصفحة. */
data class PageWord(val text: String, val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width get() = right - left
    val height get() = bottom - top
    fun contains(x: Float, y: Float) = x in left..right && y in top..bottom
}
