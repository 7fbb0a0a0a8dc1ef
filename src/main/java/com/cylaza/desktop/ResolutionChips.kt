/*
 * Shows one chip per value in Scanner.RESOLUTIONS, flagged when it equals the shared dpi state; a
 * click stores that value there.
 */
package com.cylaza.desktop

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

class ResolutionChips(private val dpi: MutableIntState) {
    @Composable fun FlowRowScope.Content() {
        Scanner.RESOLUTIONS.forEach { r ->
            Chip(number(r), dpi.intValue == r) { dpi.intValue = r }
        }
    }
}
