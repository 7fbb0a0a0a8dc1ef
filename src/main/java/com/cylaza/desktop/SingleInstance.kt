/*
 * Keeps a single app instance running by holding an OS file lock on running.lock in appHome.
 * first() takes the lock and keeps its channel open until release(). A later instance that gets
 * false from first() passes its files to hand(), and the lock owner drains the inbox with
 * collect().
 */
package com.cylaza.desktop

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException

/**
 * One running app holds the lock. A later open writes a small note listing its files
 * to the inbox, where the running app collects it.
 */
object SingleInstance {
    // Kept open until release so the OS lock stays held.
    private var channel: FileChannel? = null
    /**
     * Both stay null until first() succeeds and return to null after release(). A non-null lock
     * tells first() this process already owns it.
     */
    private var lock: FileLock? = null

    private val inbox get() = File(appHome, "Inbox")

    /** True once we own the running-app lock; false if another instance already does. */
    fun first(): Boolean {
        if (lock != null) return true
        return try {
            val file = RandomAccessFile(File(appHome, "running.lock"), "rw")
            val opened = file.channel
            // tryLock returns null without blocking when another process holds the lock, so the
            // channel is closed at once and no handle is left open.
            val taken = opened.tryLock()
            if (taken == null) {
                opened.close()
                false
            } else {
                channel = opened
                lock = taken
                true
            }
        } catch (_: OverlappingFileLockException) {
            false
        } catch (_: Exception) {
            // When the lock cannot be taken at all, carry on as the first instance.
            true
        }
    }

    /** Writes the files to the running instance's inbox as a handoff note. */
    fun hand(files: List<File>) {
        // Failures are ignored, so hand() never throws.
        runCatching {
            inbox.mkdirs()
            // The millisecond prefix makes the sort by name in collect() follow arrival order, and
            // nanoTime keeps quick successive handoffs from sharing a name.
            val name = "${System.currentTimeMillis()}-${System.nanoTime()}.txt"
            // The note is written under a .part name and then renamed, so collect(), which lists
            // only .txt, never reads a half-written note.
            val temp = File(inbox, "$name.part")
            temp.writeText(files.joinToString("\n") { it.absolutePath }, Charsets.UTF_8)
            temp.renameTo(File(inbox, name))
        }
    }

    /** Takes every waiting handoff note and returns the files it carried, oldest first. */
    fun collect(): List<List<File>> {
        // A missing inbox makes listFiles return null, which gives an empty result.
        val notes = inbox.listFiles { file -> file.extension == "txt" }?.sortedBy { it.name } ?: emptyList()
        return notes.map { note ->
            val files = runCatching {
                // Blank lines and paths that are no longer existing regular files are dropped. An
                // unreadable note still yields one entry: an empty list.
                note.readLines(Charsets.UTF_8).filter { it.isNotBlank() }.map { File(it) }.filter { it.isFile }
            }.getOrDefault(emptyList())
            // Deleting after reading makes each note be returned only once.
            note.delete()
            files
        }
    }

    /**
     * The lock is released before its channel is closed. Both fields are then cleared so a later
     * first() tries again from scratch.
     */
    internal fun release() {
        runCatching { lock?.release() }
        runCatching { channel?.close() }
        lock = null
        channel = null
    }
}
