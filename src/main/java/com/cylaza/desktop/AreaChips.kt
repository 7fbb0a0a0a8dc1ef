/*
 * Lists every Scanner.Area entry as a chip, flagged when it matches the shared area state;
 * clicking one replaces the held area.
 */
package com.cylaza.desktop

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AreaChips(private val area: MutableState<Scanner.Area>) {
    @Composable fun FlowRowScope.Content() {
        Scanner.Area.entries.forEach { a ->
            Chip(L(a.title), area.value == a) { area.value = a }
        }
    }
}
