/*
 * Tap handler that toggles the document in the selection while selecting, and otherwise opens it.
 * The mode is captured at construction.
 */
package com.cylaza.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class DocumentTapAction(
    private val selecting: Boolean,
    private val record: DocumentRecord,
    private val state: AppState,
    private val selected: SnapshotStateList<String>,
) : () -> Unit {
    override fun invoke() { if (selecting) toggle(selected, record) else state.openDocument(record) }
}
