/*
 * Collects the operations on one document and builds each record's menu from them. Open, copy,
 * print, favorite, trash and restore forward straight to AppState or Library. Rename, permanent
 * delete and move only store their target in renaming, deleting or moving. Those are Compose
 * state, so any composable reading them recomposes when they change. A move is finished by calling
 * moved, which clears moving and then runs onDone.
 */
package com.cylaza.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

/**
 * The actions available on a single document, and the menu built from them.
 */
@Stable
class DocumentActions(private val state: AppState) {
    /** The record being renamed. */
    var renaming by mutableStateOf<DocumentRecord?>(null)

    /** The record awaiting permanent deletion. */
    var deleting by mutableStateOf<DocumentRecord?>(null)

    /** The ids waiting for a destination folder. */
    var moving by mutableStateOf<Set<String>?>(null)

    /** Run after a move. */
    var onDone: () -> Unit = {}
        /**
         * Unlike the fields above, onDone is a plain var rather than Compose state, so assigning
         * it triggers no recomposition.
         */
        set

    fun open(record: DocumentRecord) = state.openDocument(record)

    /**
     * saveCopy and copyFile wrap the record in a one-element list to reuse the batch operations.
     */
    fun saveCopy(record: DocumentRecord) = state.saveCopies(listOf(record))

    /**
     * copyFile and print hand back the Job from AppState, so a caller can join or cancel it.
     */
    fun copyFile(record: DocumentRecord): Job = state.copyFiles(listOf(record))

    fun print(record: DocumentRecord): Job = state.print(record)

    fun favorite(record: DocumentRecord) = Library.toggleFavorite(record.id)

    /**
     * trash and restore pass a one-element id set to the batch Library calls.
     */
    fun trash(record: DocumentRecord) = Library.trash(setOf(record.id))

    fun restore(record: DocumentRecord) = Library.restore(setOf(record.id))

    /** Moves the ids into a folder, announcing it when a folder was given. */
    fun moved(ids: Set<String>, folderId: String?) {
        // If Library.move throws an Exception, its message goes to state.message instead of
        // propagating.
        try {
            Library.move(ids, folderId)
            // A null folderId still runs the move but makes no announcement.
            if (folderId != null) state.say(L("تم النقل"))
        } catch (failure: Exception) {
            state.message = failure.message
        }
        // These run after success or a caught exception alike, so moving is cleared and onDone
        // runs in both cases.
        moving = null
        onDone()
    }

    /**
     * A record's menu; trashed records only offer restore and permanent delete.
     */
    internal fun items(record: DocumentRecord): List<MenuEntry> =
        if (record.trashed) {
            // Permanent delete only records the target in deleting; no removal happens here.
            listOf(
                MenuEntry(L("استعادة"), Icons.AutoMirrored.Filled.Undo) { restore(record) },
                MenuEntry(L("حذف نهائي"), Icons.Filled.DeleteForever, true) { deleting = record },
            )
        } else {
            // The favorite entry's label and icon follow record.favorite, so a favorite shows a
            // filled star and the remove label. The move entry sets moving to a one-id set, the
            // same Set shape that moved accepts for batches.
            listOf(
                MenuEntry(L("فتح"), Icons.Outlined.FileOpen) { open(record) },
                MenuEntry(L("حفظ نسخة"), Icons.Outlined.SaveAlt) { saveCopy(record) },
                MenuEntry(L("نسخ الملف"), Icons.Outlined.ContentCopy) { copyFile(record) },
                MenuEntry(L("طباعة"), Icons.Outlined.Print) { print(record) },
                MenuEntry(L("إعادة التسمية"), Icons.Outlined.Edit) { renaming = record },
                MenuEntry(
                    if (record.favorite) L("إزالة من المفضلة") else L("إضافة إلى المفضلة"),
                    if (record.favorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                ) { favorite(record) },
                MenuEntry(L("نقل إلى مجلد"), Icons.Outlined.DriveFileMove) { moving = setOf(record.id) },
                MenuEntry(L("نقل إلى السلة"), Icons.Outlined.Delete, true) { trash(record) },
            )
        }
}
