/*
 * Opens a folder by recording its id and resetting the filter to "all".
 */
package com.cylaza.desktop

internal class OpenFolderAction(
    private val state: AppState,
    private val folder: DocumentFolder,
) : () -> Unit {
    override fun invoke() { state.folderId = folder.id; state.filter = "all" }
}
