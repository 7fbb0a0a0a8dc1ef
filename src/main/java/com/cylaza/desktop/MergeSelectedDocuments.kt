/*
 * Merges the chosen documents' files into one new PDF record, then ends selection and opens the
 * merged record in the editor on its pages tool.
 */
package com.cylaza.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun mergeSelected(state: AppState, chosen: List<DocumentRecord>, selected: SnapshotStateList<String>) =
    // The merge itself is the Merge tool's; selection ends only once the merged record exists,
    // since an exception from the merge skips both remaining steps.
    mergePdfsToDocument({ id, _ ->
        endSelection(state, selected)
        state.cover = Cover.Editor(id, ToolIntent.PAGES)
    }, chosen.map { it.id })
