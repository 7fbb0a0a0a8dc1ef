/*
 * Renders a folders chip that is never shown as selected. Clicking it only sets showFolders on the
 * shared state and leaves the current filter and folder untouched.
 */
package com.cylaza.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.runtime.Composable

internal class FoldersFilterChip(private val state: AppState) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") item: LazyItemScope) =
        Chip(L("المجلدات"), false, Icons.Outlined.CreateNewFolder) { state.showFolders = true }
}
