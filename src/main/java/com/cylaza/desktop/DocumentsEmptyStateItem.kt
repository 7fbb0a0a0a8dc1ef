/*
 * Grid item shown when no documents are listed. It picks its icon, title and hint from the active
 * filter and the current search text.
 */
package com.cylaza.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DocumentsEmptyStateItem(private val filter: String, private val searchState: MutableState<String>) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") item: LazyGridItemScope) {
        Card {
            EmptyState(
                icon = if (filter == "trash") Icons.Outlined.Delete else Icons.Outlined.DocumentScanner,
                title = when {
                    filter == "trash" -> L("السلة فارغة")
                    // Trash takes precedence over search. With filter "trash" and search text "x",
                    // the title still reports an empty trash. Only outside trash does non-blank
                    // search text give the no-results title, and the hint never depends on search.
                    searchState.value.isNotBlank() -> L("لا توجد نتائج")
                    else -> L("لا توجد مستندات هنا")
                },
                hint = if (filter == "trash") L("ما تحذفه يبقى هنا حتى تحذفه نهائيًا.")
                else L("اسحب صور أوراقك أو ملفات PDF إلى النافذة، أو اضغط «مسح مستند جديد».")
            )
        }
    }
}
