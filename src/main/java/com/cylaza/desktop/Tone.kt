/*
 * Resolves a light and dark pair of ARGB longs to a Color by the theme flag.
 */
package com.cylaza.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/** A colour with a light and a dark value, picked by the current theme. */
data class Tone(val light: Long, val dark: Long) {
    /**
     * Reads LocalDark, so only composable code can call it.
     */
    @Composable
    @ReadOnlyComposable
    operator fun invoke(): Color = Color(if (LocalDark.current) dark else light)
}
