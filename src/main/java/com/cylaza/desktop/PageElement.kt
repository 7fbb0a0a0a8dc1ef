/*
 * Describes one item placed over a document page: its page index, kind, position and size, plus
 * the text, color, image or stroke data that its kind uses. Width and height may be negative, so
 * box normalizes the corner with minOf and abs before contains uses it for hit testing.
 */
package com.cylaza.desktop

import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.util.UUID
import kotlin.math.abs

/** عنصر مضاف فوق صفحة من المستند. */
data class PageElement(
    val id: String = UUID.randomUUID().toString(),
    val page: Int,
    val kind: Kind,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val text: String = "",
    val color: Int = 0xFF000000.toInt(),
    val size: Float = 0.035f,
    val bold: Boolean = false,
    val image: BufferedImage? = null,
    val strokes: List<List<Pair<Float, Float>>> = emptyList(),
    val rotation: Float = 0f,
    val filled: Boolean = false,
) {
    enum class Kind { TEXT, IMAGE, SIGNATURE, DRAW, HIGHLIGHT, RECTANGLE, ELLIPSE, LINE, ARROW, WHITEOUT, REDACT, CHECK, CROSS }

    val right get() = x + width
    val bottom get() = y + height

    /** مستطيلها مرتَّباً — العرض والارتفاع قد يكونان سالبين. */
    val box: Rectangle2D.Float
        get() = Rectangle2D.Float(
            minOf(x, right), minOf(y, bottom), abs(width), abs(height)
        )

    /** slack يوسّع المستطيل من كل جهة. */
    fun contains(px: Float, py: Float, slack: Float = 0f): Boolean {
        // Example: x=10 and width=-4 give a box with x=6 and width 4, so px=7 hits; with slack 2,
        // px=4 also hits.
        val b = box
        return px >= b.x - slack && px <= b.x + b.width + slack &&
            py >= b.y - slack && py <= b.y + b.height + slack
    }
}
