/*
 * Builds the four export dropdown entries, each wired to an AppState action. Every handler first
 * hides the menu by clearing exportMenu, then calls save, and runs its action only in the
 * continuation that save receives. Handlers are cached with remember and rebuilt only when their
 * keys change.
 */
package com.cylaza.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Export dropdown items: save copies, copy files, print and export as images. Each saves the document first. */
internal class ExportMenuContent(
    private val model: EditorModel,
    private val state: AppState,
    private val id: String,
    private val record: DocumentRecord,
    private val exportMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val saveCopies = remember(model, state, id) { {
            exportMenu.value = false
            save(model, state) {
                // The record is fetched from Library by id inside the continuation, so the action
                // sees it as it stands after saving; if no record exists for id, the action is
                // silently skipped.
                val current = Library.record(id) ?: return@save
                // saveCopies and copyFiles take a list, so the single record is wrapped in a
                // one-element list.
                state.saveCopies(listOf(current))
            }
        } }
        DropdownMenuItem(
            text = { Text(L("حفظ نُسخة أخفّ (JPG)")) },
            onClick = saveCopies,
            leadingIcon = { Icon(Icons.Outlined.Save, contentDescription = null) },
        )
        val copyFiles = remember(model, state, id) { {
            exportMenu.value = false
            save(model, state) {
                val current = Library.record(id) ?: return@save
                state.copyFiles(listOf(current))
            }
        } }
        DropdownMenuItem(
            text = { Text(L("نسخ المستندات إلى مجلّد…")) },
            onClick = copyFiles,
            leadingIcon = { Icon(Icons.Outlined.Folder, contentDescription = null) },
        )
        val print = remember(model, state, id) { {
            exportMenu.value = false
            save(model, state) {
                val current = Library.record(id) ?: return@save
                state.print(current)
            }
        } }
        DropdownMenuItem(
            text = { Text(L("طباعة المستند")) },
            onClick = print,
            leadingIcon = { Icon(Icons.Outlined.Print, contentDescription = null) },
        )
        // Unlike the other three, this handler is keyed on record and uses that captured record
        // rather than re-reading it from Library, so its name sets the export folder and file
        // names.
        val export = remember(model, state, record) { {
            exportMenu.value = false
            save(model, state) {
                state.run(L("جارٍ التجهيز…")) {
                    val folder = state.exportFolder(record.name)
                    // The image export runs inside io, and state.reveal opens the folder only
                    // after it finishes, all while state.run shows its progress label.
                    io { Exporters.images(model.file, folder, record.name, "jpg") }
                    state.reveal(folder)
                }
            }
        } }
        DropdownMenuItem(
            text = { Text(L("تصدير كصور (JPG داخل مجلّد)")) },
            onClick = export,
            leadingIcon = { Icon(Icons.Outlined.Image, contentDescription = null) },
        )
    }
}
