/*
 * Standard paper sizes with width and height in PDF points; ORIGINAL carries zero for both.
 */
package com.cylaza.desktop

enum class PaperSize(val title: String, val width: Float, val height: Float) {
    A4("A4", 595.28f, 841.89f),
    LETTER("Letter", 612f, 792f),
    LEGAL("Legal", 612f, 1008f),
    A5("A5", 419.53f, 595.28f),
    ORIGINAL("أصلي", 0f, 0f),
}
