/*
 * Lists every Scanner.Source entry as a chip, flagged when it equals the shared source state; a
 * click makes that entry the selection.
 */
package com.cylaza.desktop

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SourceChips(private val source: MutableState<Scanner.Source>) {
    @Composable fun FlowRowScope.Content() {
        Scanner.Source.entries.forEach { s ->
            Chip(L(s.title), source.value == s) { source.value = s }
        }
    }
}
