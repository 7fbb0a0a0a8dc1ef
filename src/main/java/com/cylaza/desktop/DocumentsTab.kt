/*
 * The documents tab: a search field, the filter chips, a grid of the library's documents newest
 * first, the selection bar, and the dialogs that DocumentActions and the folders chip raise. The
 * selection is a list of ids kept while state.selecting is set.
 */
package com.cylaza.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Adds the record to the selection, or takes it out. */
internal fun toggle(selected: SnapshotStateList<String>, record: DocumentRecord) {
    // `remove` returns false when the id was absent, and only then is the id added, so calling
    // this twice with the same record leaves the selection as it was and never stores an id twice.
    if (!selected.remove(record.id)) selected += record.id
}

/** Clears the selection and leaves selecting. */
internal fun endSelection(state: AppState, selected: SnapshotStateList<String>) {
    // Clearing here as well as dropping the flag means the next selection starts empty instead of
    // reviving ids picked earlier.
    selected.clear()
    state.selecting = false
}

/** The documents that pass the filter, the folder and the search, newest first. */
internal fun shown(state: AppState, search: String): List<DocumentRecord> = Library.documents
    .filter { if (state.filter == "trash") it.trashed else !it.trashed }
    .filter { state.filter != "favorites" || it.favorite }
    .filter { state.folderId == null || it.folderId == state.folderId }
    .filter { search.isBlank() || it.name.contains(search.trim(), ignoreCase = true) }
    .sortedByDescending { it.modified }

/**
 * The search text, the selected ids and the empty-trash confirmation are remembered locally. The
 * filter, the open folder and the selecting flag live in AppState and are shared with the chips
 * and actions.
 */
@Composable
internal fun DocumentsTab(state: AppState) {
    val search = remember { mutableStateOf("") }
    // Ids stay here even when a later filter or search hides their documents, so the selection can
    // reach past what the grid shows.
    val selected = remember { mutableStateListOf<String>() }
    val confirmEmpty = remember { mutableStateOf(false) }
    // Worked through shown(): with filter "favorites", no folder and a search of " report ", this
    // keeps non-trashed favourites whose names contain "report" (case ignored), newest modified
    // first.
    val records = shown(state, search.value)
    Box(Modifier.fillMaxSize()) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // If folderId names a folder that no longer exists, the lookup yields null and the
                // generic title is shown instead.
                Heading(state.folderId?.let { id -> Library.folders.find { it.id == id }?.name } ?: L("المستندات"))
                // Clearing only folderId keeps the current filter, so a favourites view stays
                // favourites.
                if (state.folderId != null) TextButton(onClick = { state.folderId = null }) { Text(L("كل المستندات")) }
                Spacer(Modifier.weight(1f))
                OutlinedTextField(search.value, { search.value = it }, singleLine = true, placeholder = { Text(L("ابحث بالاسم")) }, modifier = Modifier.width(260.dp))
                // Leaving selection mode goes through endSelection so the ids are dropped too;
                // entering it only sets the flag.
                IconButton(onClick = { if (state.selecting) endSelection(state, selected) else state.selecting = true }) {
                    Icon(Icons.Outlined.CheckBox, contentDescription = L("تحديد"))
                }
            }
            LazyRow(Modifier.padding(vertical = 8.dp)) {
                // This chip counts as chosen only when both the filter is "all" and no folder is
                // open, and choosing it resets both.
                item { Chip(L("الكل"), state.filter == "all" && state.folderId == null) { state.filter = "all"; state.folderId = null } }
                // Choosing favourites also clears the folder, because shown() would otherwise
                // combine the folder test with the favourite test.
                item { Chip(L("المفضلة"), state.filter == "favorites", Icons.Filled.Star) { state.filter = "favorites"; state.folderId = null } }
                // A folder chip's highlight follows folderId alone, whatever the filter is.
                items(Library.folders) { folder ->
                    Chip(folder.name, state.folderId == folder.id, Icons.Outlined.Folder, OpenFolderAction(state, folder))
                }
                item { FoldersFilterChip(state)(this) }
                item { TrashFilterChip(state.filter, state)(this) }
            }
            // The bar sits above the grid only while selecting, so entering selection mode pushes
            // the grid down.
            if (state.selecting) SelectionBar(state, selected)
            // Adaptive cells fit as many columns of at least 190 dp as the width allows; for
            // example, 800 dp gives 4 columns, since 800 / 190 ≈ 4.2.
            LazyVerticalGrid(GridCells.Adaptive(190.dp), Modifier.fillMaxSize()) {
                // The empty-trash row spans every column and appears only in the trash view when
                // there is something to empty.
                if (state.filter == "trash" && records.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) { EmptyTrashItem(confirmEmpty)(this) }
                }
                // With no matching records, the empty-state item fills a whole row; it receives
                // the search state as well as the filter.
                if (records.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) { DocumentsEmptyStateItem(state.filter, search)(this) }
                }
                // Keying by id ties each card's remembered cover and menu state to its document as
                // the order changes.
                items(records, key = { it.id }) { record ->
                    DocumentCard(state, record, record.id in selected, DocumentClickAction(state.selecting, record, state, selected))
                }
            }
        }
        // Placed in the outer Box after the Column, the button floats over the grid at the bottom
        // end rather than taking a row.
        ExtendedFloatingActionButton(
            onClick = { state.showCreate = true },
            icon = { Icon(Icons.Outlined.Add, contentDescription = null) },
            text = { Text(L("مسح مستند جديد")) },
            modifier = Modifier.align(Alignment.BottomEnd),
        )
    }
    // Confirming closes the dialog, empties the trash, and reports the count that
    // Library.emptyTrash returns, worded by DocumentFacts.documents.
    if (confirmEmpty.value) {
        AlertDialog(
            onDismissRequest = { confirmEmpty.value = false },
            title = { Text(L("إفراغ السلة؟")) },
            text = { Text(L("تُحذف المستندات التي في السلة نهائيًا.")) },
            confirmButton = {
                TextButton(onClick = {
                    confirmEmpty.value = false
                    state.say(L("حُذف %@ نهائيًا", DocumentFacts.documents(Library.emptyTrash())))
                }) { Text(L("إفراغ"), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmEmpty.value = false }) { Text(L("إلغاء")) } },
        )
    }
}

/**
 * The chosen records come from Library.documents, so ids whose documents are gone drop out and the
 * order follows the library, not the order of clicks.
 */
@Composable
private fun SelectionBar(state: AppState, selected: SnapshotStateList<String>) {
    val chosen = Library.documents.filter { it.id in selected }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 8.dp)) {
        // The count shown is of records still present, which can be lower than the number of
        // stored ids.
        Text(L("حُدّد %lld", chosen.size), Modifier.padding(end = 12.dp))
        // Merging needs at least two documents and runs inside state.run with a progress label;
        // mergeSelected gets both the records and the id list.
        TextButton(enabled = chosen.size >= 2, onClick = {
            state.run(L("جارٍ الدمج…")) { mergeSelected(state, chosen, selected) }
        }) { Text(L("دمج")) }
        // Nothing moves here: onDone is set first, then moving hands the ids to DocumentDialogs,
        // which shows the folder picker.
        TextButton(enabled = chosen.isNotEmpty(), onClick = {
            state.actions.onDone = { endSelection(state, selected) }
            state.actions.moving = chosen.map { it.id }.toSet()
        }) { Text(L("نقل")) }
        // Trashing acts at once on the chosen ids and then ends selection, while the two copy
        // actions below keep the selection.
        TextButton(enabled = chosen.isNotEmpty(), onClick = { Library.trash(chosen.map { it.id }.toSet()); endSelection(state, selected) }) { Text(L("نقل إلى السلة")) }
        TextButton(enabled = chosen.isNotEmpty(), onClick = { state.saveCopies(chosen) }) { Text(L("حفظ نسخ")) }
        TextButton(enabled = chosen.isNotEmpty(), onClick = { state.copyFiles(chosen) }) { Text(L("نسخ الملفات")) }
        TextButton(onClick = { endSelection(state, selected) }) { Text(L("إنهاء التحديد")) }
    }
}

@Composable
private fun DocumentCard(state: AppState, record: DocumentRecord, chosen: Boolean, onClick: () -> Unit) {
    // The cover is keyed on Thumbnails.key(record), so a new key resets it to whatever
    // Thumbnails.ready returns at that moment, possibly null.
    var cover by remember(Thumbnails.key(record)) { mutableStateOf<ImageBitmap?>(Thumbnails.ready(record)) }
    // The effect runs again for each new key but loads only when no ready cover was found, so a
    // cached one is not fetched twice.
    LaunchedEffect(Thumbnails.key(record)) { if (cover == null) cover = Thumbnails.load(record) }
    // The menu flag is per card; the grid's id key keeps it with the right document.
    var menu by remember { mutableStateOf(false) }
    // A chosen card gets a 3 dp primary border in the card's rounded shape; other cards get no
    // border at all.
    Card(
        Modifier.padding(6.dp).clickable(onClick = onClick)
            .let { if (chosen) it.border(3.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(16.dp)) else it },
    ) {
        // An aspect ratio of 0.75 makes the height width / 0.75, so a 180 dp wide card is 240 dp
        // tall; the surfaceVariant fill shows until the cover loads.
        Box(Modifier.fillMaxWidth().aspectRatio(0.75f).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
            cover?.let { Image(it, contentDescription = null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (record.favorite) Icon(Icons.Filled.Star, contentDescription = null, tint = Palette.gold(), modifier = Modifier.padding(end = 4.dp))
            Text(record.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Outlined.MoreVert, contentDescription = L("المزيد")) }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // The menu entries come from state.actions.items(record); entries marked red
                    // use the error colour for both text and icon.
                    for (entry in state.actions.items(record)) {
                        val tint = if (entry.red) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                        // Each item closes the menu before running its action, so an action that
                        // opens a dialog does not leave the menu showing under it.
                        DropdownMenuItem(
                            text = { Text(entry.title, color = tint) },
                            leadingIcon = { Icon(entry.icon, contentDescription = null, tint = tint) },
                            onClick = { menu = false; entry.action() },
                        )
                    }
                }
            }
        }
        Text(DocumentFacts.line(record), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Rename, delete for good, move, and the folders dialog. */
@Composable
internal fun DocumentDialogs(state: AppState) {
    // Each dialog below is driven by a nullable field on state.actions or state: a non-null value
    // shows it, and setting it back to null closes it.
    val actions = state.actions
    // Renaming has no dialog of its own. The effect clears the request and passes a Prompt to
    // state, and keying on the record makes it fire once per request.
    actions.renaming?.let { record ->
        LaunchedEffect(record) {
            actions.renaming = null
            state.prompt = Prompt(L("إعادة التسمية"), initial = record.name) { Library.rename(record, it) }
        }
    }
    // Confirming clears the request before removing the document for good; dismissing only clears
    // it.
    actions.deleting?.let { record ->
        AlertDialog(
            onDismissRequest = { actions.deleting = null },
            title = { Text(L("حذف نهائي؟")) },
            text = { Text(L("لا يمكن استعادة «%@» بعد حذفه نهائيًا.", record.name)) },
            confirmButton = {
                TextButton(onClick = { actions.deleting = null; Library.removePermanently(record.id) }) {
                    Text(L("حذف نهائي"), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { actions.deleting = null }) { Text(L("إلغاء")) } },
        )
    }
    // Choosing "no folder" passes null to actions.moved, and a folder choice passes its id;
    // cancelling only clears moving.
    actions.moving?.let { ids ->
        AlertDialog(
            onDismissRequest = { actions.moving = null },
            title = { Text(L("نقل إلى مجلد")) },
            text = {
                Column {
                    TextButton(onClick = { actions.moved(ids, null) }) { Text(L("بلا مجلد")) }
                    for (folder in Library.folders) TextButton(onClick = { actions.moved(ids, folder.id) }) { Text(folder.name) }
                }
            },
            confirmButton = { TextButton(onClick = { actions.moving = null }) { Text(L("إلغاء")) } },
        )
    }
    // Each folder row shows its name with a count of its non-trashed documents, plus rename and
    // delete buttons.
    if (state.showFolders) {
        AlertDialog(
            onDismissRequest = { state.showFolders = false },
            title = { Text(L("المجلدات")) },
            text = {
                Column {
                    for (folder in Library.folders) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Trashed documents are left out of the count even when they still
                            // carry this folder's id.
                            val count = Library.documents.count { it.folderId == folder.id && !it.trashed }
                            // Clicking a name closes this dialog and runs the same
                            // OpenFolderAction that the folder chips use.
                            Text("${folder.name} · ${DocumentFacts.documents(count)}", Modifier.weight(1f).clickable {
                                state.showFolders = false; OpenFolderAction(state, folder)()
                            })
                            // Renaming goes through state.prompt, with the current name filled in.
                            TextButton(onClick = {
                                state.prompt = Prompt(L("اسم المجلد"), initial = folder.name) { Library.renameFolder(folder.id, it) }
                            }) { Text(L("إعادة التسمية")) }
                            // If the deleted folder is the open one, folderId is cleared;
                            // otherwise shown() would keep filtering by an id no folder has, and
                            // the grid would come up empty.
                            TextButton(onClick = {
                                Library.deleteFolder(folder.id)
                                if (state.folderId == folder.id) state.folderId = null
                            }) { Text(L("حذف"), color = MaterialTheme.colorScheme.error) }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { state.prompt = Prompt(L("مجلد جديد")) { Library.createFolder(it) } }) { Text(L("مجلد جديد")) }
            },
            dismissButton = { TextButton(onClick = { state.showFolders = false }) { Text(L("إغلاق")) } },
        )
    }
}
