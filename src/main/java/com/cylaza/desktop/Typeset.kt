/*
 * Picks a font by script, breaks text into shaped lines, and turns them into one glyph-outline
 * Shape. Callers pass the result of font to block, then pass the Block to outline with a top-left
 * point. Right-to-left lines are right-aligned within the box.
 */
package com.cylaza.desktop

import java.awt.Font
import java.awt.Shape
import java.awt.font.FontRenderContext
import java.awt.font.LineBreakMeasurer
import java.awt.font.TextAttribute
import java.awt.font.TextLayout
import java.awt.geom.AffineTransform
import java.awt.geom.Path2D
import java.text.AttributedString

/** Turns text into drawable glyph shapes using a font suited to its script (Arabic laid out right to left). */
internal object Typeset {
    private val context = FontRenderContext(null, true, true)

    /**
     * Covers the Arabic block and both Arabic presentation-forms blocks.
     */
    private fun arabic(text: String) = text.any { it in '\u0600'..'\u06FF' || it in '\uFB50'..'\uFDFF' || it in '\uFE70'..'\uFEFF' }

    fun font(text: String, size: Float, bold: Boolean = false): Font {
        val family = if (arabic(text)) "Segoe UI" else "Arial"
        // The Font constructor takes only an int size, so a size-1 font is derived to the float
        // size.
        return Font(family, if (bold) Font.BOLD else Font.PLAIN, 1).deriveFont(size)
    }

    /** Shaped lines, each carrying its own reading direction. */
    class Block(val lines: List<Line>, val width: Float, val height: Float, val lineHeight: Float)
    class Line(val layout: TextLayout, val rightToLeft: Boolean) {
        val advance get() = layout.advance
    }

    fun block(text: String, font: Font, maxWidth: Float = Float.MAX_VALUE): Block {
        val lines = mutableListOf<Line>()
        var lineHeight = 0f
        for (paragraph in text.split('\n')) {
            // The first letter sets the direction; a paragraph with no letters runs left to right.
            val rtl = paragraph.firstOrNull { it.isLetter() }?.let { arabic(it.toString()) } ?: false
            if (paragraph.isEmpty()) {
                // TextLayout rejects an empty string, so a blank line gets a space to keep its
                // height.
                lines.add(Line(TextLayout(" ", font, context), rtl)); continue
            }
            val attributed = AttributedString(paragraph).apply {
                addAttribute(TextAttribute.FONT, font)
                addAttribute(TextAttribute.RUN_DIRECTION, if (rtl) TextAttribute.RUN_DIRECTION_RTL else TextAttribute.RUN_DIRECTION_LTR)
            }
            val measurer = LineBreakMeasurer(attributed.iterator, context)
            while (measurer.position < paragraph.length) {
                // nextLayout needs a positive wrapping width, so the width is held at 1 or more.
                lines.add(Line(measurer.nextLayout(maxWidth.coerceAtLeast(1f)), rtl))
            }
        }
        // All lines share the tallest height: lines of 14, 16 and 15 give 16, and the three lines
        // give a block height of 48.
        lines.forEach { lineHeight = maxOf(lineHeight, it.layout.ascent + it.layout.descent + it.layout.leading) }
        return Block(lines, lines.maxOfOrNull { it.advance } ?: 0f, lineHeight * lines.size, lineHeight)
    }

    /** Glyph outline of a block positioned with its top-left at ([x], [y]), aligned to [boxWidth]. */
    fun outline(block: Block, x: Float, y: Float, boxWidth: Float = block.width): Shape {
        val path = Path2D.Float(Path2D.WIND_NON_ZERO)
        var baseline = y
        for (line in block.lines) {
            // Right-to-left lines end at the box's right edge: x 10, boxWidth 200 and advance 120
            // give left 90.
            val left = if (line.rightToLeft) x + boxWidth - line.advance else x
            path.append(
                line.layout.getOutline(
                    AffineTransform.getTranslateInstance(
                        left.toDouble(),
                        (baseline + line.layout.ascent).toDouble(),
                    ),
                ),
                false,
            )
            // baseline holds each line's top; adding the ascent in the transform above places the
            // glyphs.
            baseline += block.lineHeight
        }
        return path
    }
}
