/*
 * Renders the trash filter chip in a lazy list. It appears selected, with a filled icon, while the
 * filter is "trash". Clicking it switches to trash and clears any open folder.
 */
package com.cylaza.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable

internal class TrashFilterChip(private val filter: String, private val state: AppState) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") item: LazyItemScope) =
        Chip(
            L("السلة"), filter == "trash",
            if (filter == "trash") Icons.Filled.Delete else Icons.Outlined.Delete,
        ) { state.filter = "trash"; state.folderId = null }
}
