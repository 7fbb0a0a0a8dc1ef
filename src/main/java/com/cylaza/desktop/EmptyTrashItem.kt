/*
 * Grid item that shows the empty-trash card. Clicking it only raises the shared confirmEmpty flag,
 * so nothing is deleted here.
 */
package com.cylaza.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyTrashItem(private val confirmEmpty: MutableState<Boolean>) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") item: LazyGridItemScope) {
        EmptyTrashCard { confirmEmpty.value = true }
    }
}
