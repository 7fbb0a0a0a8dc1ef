/*
 * Drives the Library object through its record operations on real PDF bytes: adding, renaming,
 * favourites, trash, folders, emptying the trash, saving and reloading from disk. Library is
 * process-wide and keeps its documents across tests, so assertions look up their own records by id
 * or count what is there rather than expecting a fixed total. The last test tampers with files
 * under Library.root and calls the private load by reflection to check how it recovers.
 */
package com.cylaza.desktop

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class LibraryTest {
    private val pdf = Fixtures.textPdf(2, "library.pdf").readBytes()

    @Test
    fun `adds, refuses no PDF, renames, favours, trashes and restores`() {
        // Slashes and colons in the name come out as spaces: a/b:c becomes a b c.
        val record = Library.addPdf(pdf, "a/b:c")
        assertEquals("a b c", record.name)
        assertEquals(2, record.pages)
        // bytes records the stored size, equal to the input's length.
        assertEquals(pdf.size.toLong(), record.bytes)
        // Bytes that are not a PDF are refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { Library.addPdf("no".toByteArray(), "x") }
        Library.rename(record, "Renamed")
        // A blank name is ignored, so the earlier rename stands.
        Library.rename(record, "  ")
        assertEquals("Renamed", Library.record(record.id)?.name)
        Library.toggleFavorite(record.id)
        assertTrue(Library.record(record.id)!!.favorite)
        Library.trash(setOf(record.id))
        assertTrue(Library.record(record.id)!!.trashed)
        Library.restore(setOf(record.id))
        assertTrue(!Library.record(record.id)!!.trashed)
    }

    @Test
    fun `folders are created, renamed and deleted, and a move to a missing folder is refused`() {
        val record = Library.addPdf(pdf, "filed")
        // Surrounding spaces are trimmed; a name of only spaces gives null and no folder.
        val folder = assertNotNull(Library.createFolder("  Bills  "))
        assertNull(Library.createFolder("   "))
        Library.move(setOf(record.id), folder.id)
        assertEquals(folder.id, Library.record(record.id)?.folderId)
        assertFailsWith<IllegalArgumentException> { Library.move(setOf(record.id), "missing") }
        Library.renameFolder(folder.id, "Receipts")
        assertEquals("Receipts", Library.folders.first { it.id == folder.id }.name)
        Library.deleteFolder(folder.id)
        // Deleting a folder keeps its documents in the library, now in no folder.
        assertNull(Library.record(record.id)?.folderId)
    }

    @Test
    fun `emptying the trash removes only trashed documents and their files`() {
        val kept = Library.addPdf(pdf, "kept")
        val gone = Library.addPdf(pdf, "gone")
        Library.trash(setOf(gone.id))
        // Counted across the shared library, since other tests may have left trashed documents
        // too.
        val trashed = Library.documents.count { it.trashed }
        assertEquals(trashed, Library.emptyTrash())
        // The record and its file are gone, while the untrashed document keeps its file.
        assertNull(Library.record(gone.id))
        assertTrue(!Library.file(gone).exists() && Library.file(kept).exists())
        // With the trash empty, a second call removes nothing.
        assertEquals(0, Library.emptyTrash())
    }

    @Test
    fun `a save replaces the bytes, and a backup left by a cut save is restored on load, and a bare list loads`() {
        val record = Library.addPdf(pdf, "saved")
        val one = Fixtures.textPdf(1, "one-page.pdf").readBytes()
        // savePdf returns the updated record, whose page count follows the new bytes: 1, not 2.
        assertEquals(1, Library.savePdf(record.id, one)?.pages)
        // A save cut short leaves the old bytes as a backup beside half-written ones.
        File(Library.root, "${record.id}.backup.pdf").writeBytes(pdf)
        Library.file(record).writeBytes(byteArrayOf(1, 2, 3))
        // An old manifest is a bare list of documents.
        val manifest = File(Library.root, "library.json")
        // Cuts out the documents array: everything after the documents key up to the last folders
        // key, with the separating comma dropped.
        val list = manifest.readText().substringAfter("\"documents\":").substringBeforeLast("\"folders\"").trim().removeSuffix(",")
        manifest.writeText(list)
        // load is private, so it is reached by reflection.
        Library::class.java.getDeclaredMethod("load").apply { isAccessible = true }.invoke(Library)
        // Two pages means load put the backup's bytes back in place of the junk.
        assertEquals(2, Pdf.pageCount(Library.file(record)))
        assertNotNull(Library.record(record.id))
    }
}
