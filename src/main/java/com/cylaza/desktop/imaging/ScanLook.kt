/*
 * Lists the rendering looks. Each look is keyed by a raw Arabic string, which is localised for
 * display and matched exactly when parsing. Derived properties group the looks: the smart ones,
 * the classic look each is rendered as, and the ones that whiten the background.
 */
package com.cylaza.desktop.imaging

import com.cylaza.desktop.L

/**
 * The looks a page can be rendered with, in the order they are listed.
 */
enum class ScanLook(val raw: String) {
    PDF_AI("نور"),
    SCAN("مسح ضوئي"),
    FULL_FIX("إصلاح شامل"),
    SMART_AUTO("تلقائي ذكي"),
    SMART_BW("أبيض وأسود ذكي"),
    SMART_COLOR("ألوان ذكية"),
    NATURAL("ألوان"),
    SHADOW_FREE("بدون ظلال"),
    BLACK_WHITE("أبيض وأسود"),
    CLEAN("تنقية"),
    PAPER("صفحة نقية"),
    GRAYSCALE("رمادي"),
    FADED_TEXT("نص باهت"),
    INK_SAVER("توفير الحبر"),
    INVERTED("عكس الألوان"),
    VINTAGE("عتيق"),
    ORIGINAL("أصلي");

    /** The localised display name of [raw]. */
    val title: String get() = L(raw)

    /** Adaptive algorithms — they read the page and decide per pixel. */
    val isSmart: Boolean get() = this in setOf(SMART_AUTO, SMART_BW, SMART_COLOR)

    /**
     * The classic look this one is rendered as.
     */
    val classic: ScanLook
        get() = when (this) {
            // The smart looks, and PDF_AI, are rendered as a classic look; every other look maps
            // to itself.
            SMART_AUTO -> SCAN
            SMART_BW -> BLACK_WHITE
            SMART_COLOR -> NATURAL
            PDF_AI -> SHADOW_FREE
            else -> this
        }

    /** Looks whose whole point is a clean, white background. */
    val whitens: Boolean
        get() = this in setOf(
            PDF_AI, SCAN, FULL_FIX, SMART_AUTO, SMART_BW, SMART_COLOR,
            SHADOW_FREE, BLACK_WHITE, PAPER, FADED_TEXT, INK_SAVER,
        )

    companion object {
        // Matches raw exactly; null or an unknown string yields PDF_AI.
        fun from(raw: String?): ScanLook = entries.firstOrNull { it.raw == raw } ?: PDF_AI
    }
}
