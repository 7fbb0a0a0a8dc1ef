/*
 * Supplies the app's look and its localized text. It holds fixed colours, a composition local for
 * dark mode, placeholder filling, number formatting and page-count labels, and the Compose theme.
 * L, pagesLabel, number and isRtl read Strings.language on every call. CylazaTheme instead takes
 * its language as a parameter and uses it only for layout direction. The theme builds a light or
 * dark Material colour scheme from Palette and provides it with the dark flag to its content.
 */
package com.cylaza.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/** Text on the navy surfaces, the same in both modes. */
internal val OnNavy = Color.White
internal val OnNavyMuted = Color.White.copy(alpha = 0.7f)

/** Fixed decorative colours that don't change with the mode. */
internal val NavyTeal = Color(0xFF35D0BC)
internal val CardEdge = Color.White.copy(alpha = 0.075f)

/** True on the dark scheme, for colours drawn outside MaterialTheme. */
internal val LocalDark = staticCompositionLocalOf { false }

/**
 * Localized text for [key]. Placeholders (%d, %@, %f, %.Nf, optionally positional
 * as %1$d) are filled from [args] in order; numbers are formatted for the current
 * language, and a placeholder without a matching argument becomes empty.
 */
internal fun L(key: String, vararg args: Any): String {
    val template = Strings.lookup(key)
    // With no arguments only the escape is undone, and any other placeholder stays in the text as
    // written.
    if (args.isEmpty()) return template.replace("%%", "%") // %% is an escaped %
    // next counts only non-positional placeholders, so in "%2$d of %d" the first takes args[1] and
    // the plain %d takes args[0].
    var next = 0
    return placeholder.replace(template) { match ->
        val type = match.groupValues[2]
        // Here too %% gives a single % without using up an argument.
        if (type == "%") return@replace "%"
        val explicit = match.groupValues[1].toIntOrNull()
        // Positional indices are 1-based: an index of 0 or past the last argument gives null, and
        // the placeholder becomes empty.
        val argument = (if (explicit != null) args.getOrNull(explicit - 1) else args.getOrNull(next++))
            ?: return@replace ""
        // The matched type becomes the format, so %.2f turns 3.14159 into 3.14 in the locale; an f
        // placeholder expects a Number argument. Other types print a Number through number() and
        // anything else through toString().
        when {
            type.endsWith("f") -> String.format(
                Strings.language.locale, "%$type", (argument as Number).toDouble()
            )
            else -> if (argument is Number) number(argument) else argument.toString()
        }
    }
}

// %d|%ld|%lld + %@ + %f|%.Nf + the escape %%, each optionally positional (%1$d).
private val placeholder = Regex("%(?:(\\d+)\\$)?(lld|ld|d|@|\\.\\d+f|f|%)")

/** Page count with its noun. Arabic has its own forms for one, for two, and for
 *  3..10 (taken mod 100). */
internal fun pagesLabel(count: Int): String {
    // Any language code other than ar gets the English singular and plural.
    if (Strings.language.code != "ar") {
        return if (count == 1) "1 page" else "${number(count)} pages"
    }
    return when {
        count == 1 -> "صفحة واحدة"
        count == 2 -> "صفحتان"
        // Taking mod 100 puts 103 in the 3..10 form, while 11, 101 and 102 fall to the last form
        // because 1 and 2 match only exactly.
        count % 100 in 3..10 -> "${number(count)} صفحات"
        else -> "${number(count)} صفحة"
    }
}

/** Formats [value] for the current language's locale. */
internal fun number(value: Number): String =
    java.text.NumberFormat.getInstance(Strings.language.locale).format(value)

/** A byte size for display: bytes, KB or MB, with one decimal from a megabyte up. */
internal fun sizeText(bytes: Long): String = when {
    bytes < 1024 -> L("%@ بايت", number(bytes))
    bytes < 1024 * 1024 -> L("%@ ك.ب", number(bytes / 1024))
    else -> L("%.1f م.ب", bytes / 1048576.0)
}

/**
 * Same test as CylazaTheme's layout direction, but it reads Strings.language rather than the
 * theme's parameter.
 */
internal fun isRtl(): Boolean = Strings.language.code == "ar"

@Composable
fun CylazaTheme(
    appearance: AppAppearance,
    language: AppLanguage,
    content: @Composable () -> Unit,
) {
    // SYSTEM defers to isSystemInDarkTheme().
    val dark = when (appearance) {
        AppAppearance.LIGHT -> false
        AppAppearance.DARK -> true
        AppAppearance.SYSTEM -> isSystemInDarkTheme()
    }
    // Each colour comes from the matching light or dark side of its Palette entry.
    val accent = Color(if (dark) Palette.accent.dark else Palette.accent.light)
    // Roles not named here keep the Material defaults for that scheme.
    val colorScheme = if (dark) {
        darkColorScheme(
            primary = accent,
            onPrimary = Color(0xFF062A27),
            secondaryContainer = Color(Palette.wash.dark),
            onSecondaryContainer = accent,
            background = Color(Palette.background.dark),
            onBackground = Color(Palette.ink.dark),
            surface = Color(Palette.surface.dark),
            onSurface = Color(Palette.ink.dark),
            surfaceVariant = Color(Palette.surface2.dark),
            onSurfaceVariant = Color(Palette.muted.dark),
            error = Color(Palette.red.dark),
            outline = Color(0xFF3A4E5B),
            outlineVariant = Color(Palette.line.dark),
            surfaceContainerLowest = Color(0xFF0C1921),
            surfaceContainerLow = Color(0xFF101F29),
            surfaceContainer = Color(0xFF15252F),
            surfaceContainerHigh = Color(0xFF182A35),
            surfaceContainerHighest = Color(Palette.surface2.dark),
        )
    } else {
        lightColorScheme(
            primary = accent,
            onPrimary = Color.White,
            secondaryContainer = Color(Palette.wash.light),
            onSecondaryContainer = Color(Palette.accentDeep.light),
            background = Color(Palette.background.light),
            onBackground = Color(Palette.ink.light),
            surface = Color(Palette.surface.light),
            onSurface = Color(Palette.ink.light),
            surfaceVariant = Color(Palette.surface2.light),
            onSurfaceVariant = Color(Palette.muted.light),
            error = Color(Palette.red.light),
            outline = Color(0xFFB9C4CB),
            outlineVariant = Color(Palette.line.light),
            surfaceContainerLowest = Color.White,
            surfaceContainerLow = Color(0xFFF7F9FA),
            surfaceContainer = Color.White,
            surfaceContainerHigh = Color.White,
            surfaceContainerHighest = Color(Palette.surface2.light),
        )
    }
    // MaterialTheme sits inside the provider, so content sees LocalDark and the layout direction
    // along with the colour scheme.
    CompositionLocalProvider(
        LocalDark provides dark,
        // Arabic lays the whole UI out right-to-left.
        LocalLayoutDirection provides
            if (language.code == "ar") LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) { MaterialTheme(colorScheme = colorScheme, content = content) }
}
