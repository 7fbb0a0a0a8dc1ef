/*
 * Click handler that toggles the document in the selection while selecting, and otherwise opens
 * it. The mode is fixed when the handler is built.
 */
package com.cylaza.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class DocumentClickAction(
    private val selecting: Boolean,
    private val record: DocumentRecord,
    private val state: AppState,
    private val selected: SnapshotStateList<String>,
) : () -> Unit {
    override fun invoke() { if (selecting) toggle(selected, record) else state.openDocument(record) }
}
