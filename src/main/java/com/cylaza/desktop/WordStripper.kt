/*
 * Splits pdfbox text runs into words at blank glyphs and records each word's box as fractions of
 * the page, turned by the page rotation. writeString groups glyph positions, and flush measures
 * one group and appends it to the words list, which the caller owns and reads afterwards.
 */
package com.cylaza.desktop

import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition

/**
 * Collects one [PageWord] per word straight out of pdfbox's glyph stream,
 * mapping each box by [turn] into fractions of the [w] x [h] page.
 */
internal class WordStripper(
    private val words: ArrayList<PageWord>,
    private val turn: Int,
    private val h: Float,
    private val w: Float,
) : PDFTextStripper() {

    /**
     * Words never span calls: the last group is flushed at the end, so a word split across two
     * runs becomes two entries.
     */
    override fun writeString(text: String, positions: List<TextPosition>) {
        var word = ArrayList<TextPosition>()
        for (position in positions) {
            // Blank glyphs break words and never become hit boxes.
            if (position.unicode.isNullOrBlank()) {
                flush(word)
                word = ArrayList()
            } else {
                word.add(position)
            }
        }
        flush(word)
    }

    private fun flush(word: ArrayList<TextPosition>) {
        if (word.isEmpty()) return
        val l = word.minOf { it.xDirAdj }
        val r = word.maxOf { it.xDirAdj + it.widthDirAdj }
        // Loose vertical bounds around the glyphs; y grows down in pdfbox space.
        val t = word.minOf { it.yDirAdj - it.heightDir * 1.1f }
        val b = word.maxOf { it.yDirAdj + it.heightDir * 0.25f }
        val string = word.joinToString("") { it.unicode }
        words += when (turn) {
            // Any turn other than 90, 180 or 270 falls to the unrotated case. For example, at 90 a
            // bottom of 100 on an 800-high page gives a left of 0.875.
            90 -> PageWord(string, (h - b) / h, l / w, (h - t) / h, r / w)
            180 -> PageWord(string, (w - r) / w, (h - b) / h, (w - l) / w, (h - t) / h)
            270 -> PageWord(string, t / h, (w - r) / w, b / h, (w - l) / w)
            else -> PageWord(string, l / w, t / h, r / w, b / h)
        }
    }
}
