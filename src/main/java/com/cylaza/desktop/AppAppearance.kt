/*
 * Maps a stored appearance string to one of three choices and gives each a display title.
 */
package com.cylaza.desktop

/**
 * Appearance choice stored under [KEY]; unknown or missing values fall back to dark.
 */
enum class AppAppearance(val raw: String) {
    SYSTEM("system"), LIGHT("light"), DARK("dark");

    val title: String get() = when (this) {
        SYSTEM -> L("تلقائي")
        LIGHT -> L("فاتح")
        DARK -> L("داكن")
    }

    companion object {
        const val KEY = "scanoor.theme"
        /**
         * Matching is exact and case-sensitive, so "Dark" and null both yield DARK.
         */
        fun from(raw: String?) = entries.find { it.raw == raw } ?: DARK
    }
}
