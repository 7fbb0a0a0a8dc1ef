/*
 * Maps a stored language string to a choice, then resolves it to a language code, a Locale and a
 * display title.
 */
package com.cylaza.desktop

import java.util.Locale

/**
 * Language choice stored under [KEY]; unknown or missing values fall back to [SYSTEM].
 */
enum class AppLanguage(val raw: String) {
    SYSTEM("system"), ARABIC("ar"), ENGLISH("en");

    /** Resolved language code; SYSTEM follows the device language. */
    val code: String get() = when (this) {
        ARABIC -> "ar"
        ENGLISH -> "en"
        // Any device language other than English resolves to Arabic.
        SYSTEM -> if (Strings.deviceLanguage == "en") "en" else "ar"
    }

    /**
     * Built from the resolved code, so SYSTEM with a device language of "fr" gives the ar locale.
     */
    val locale: Locale get() = Locale.forLanguageTag(code)

    val title: String get() = when (this) {
        ARABIC -> "العربية"
        ENGLISH -> "English"
        SYSTEM -> L("لغة الجهاز")
    }

    companion object {
        const val KEY = "language"
        /**
         * Matching is exact, so "AR" and null both give SYSTEM rather than ARABIC.
         */
        fun from(raw: String?) = entries.find { it.raw == raw } ?: SYSTEM
    }
}
