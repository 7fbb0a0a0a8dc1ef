/*
 * Supplies document cover thumbnails from a memory cache bounded by bytes, backed by JPEG files on
 * disk, and renders a cover from the document's first page only when both miss. Callers go through
 * load, which answers from memory at once. Otherwise it waits briefly, moves to a two-thread
 * background dispatcher, checks memory again, then reads or renders and keeps the result. Every
 * touch of the map, plain lookups included, is synchronized on it.
 */
package com.cylaza.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Two caches. The memory one holds what the shelf is showing and reshowing, bounded by its byte size rather than its
 * entry count. The disk one holds JPEGs keyed by identity and modification time, so a document that has changed gets
 * a new thumbnail instead of keeping its old one.
 *
 * Rendering is background work: loading waits a beat before it goes.
 */
object Thumbnails {

    const val WIDTH = 384
    private const val WAIT = 90L
    /**
     * 32 MiB, or 33,554,432 bytes; at 4 bytes per pixel a 384 by 512 cover weighs 786,432 bytes,
     * so 42 such covers fit.
     */
    private const val ROOM = 32L shl 20
    private fun weight(picture: ImageBitmap) = picture.width.toLong() * picture.height * 4

    /** A map ordered by use, so the shelf's attention is what stays. */
    private val memory = LinkedHashMap<String, ImageBitmap>(64, 0.75f, true)
    /**
     * Running sum of weight over the map's values; every put and remove must adjust it under the
     * same lock.
     */
    private var held = 0L

    /**
     * Created on first use, along with any missing parent directories.
     */
    private val folder by lazy { File(Library.home, "Cache/Thumbnails2").apply { mkdirs() } }

    private val threads = AtomicInteger()
    /**
     * Two daemon workers, below normal priority, that let their threads go when idle.
     */
    private val workers = ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS,
        object : LinkedBlockingDeque<Runnable>() {
            override fun offer(e: Runnable) = offerFirst(e) // newest work first: the shelf in view, not the one left behind
        },
        ThreadFactory { work ->
            Thread(work, "thumbnails-${threads.incrementAndGet()}").apply { isDaemon = true; priority = Thread.NORM_PRIORITY - 1 }
        }
    ).apply { allowCoreThreadTimeOut(true) }.asCoroutineDispatcher()

    /** How many covers were rendered from their documents rather than read back. */
    val drawn = AtomicInteger()

    /**
     * Changes whenever modified does, so an edited document misses both caches and is drawn again.
     */
    fun key(record: DocumentRecord) = "${record.id}-${record.modified}"

    /**
     * Even a lookup is locked, because an access-ordered map reorders itself on get.
     */
    fun ready(record: DocumentRecord): ImageBitmap? = synchronized(memory) { memory[key(record)] }

    /** Hold a thumbnail in memory, dropping the least recently used ones while the byte budget is exceeded. */
    internal fun keep(key: String, picture: ImageBitmap) = synchronized(memory) {
        // Replacing a picture under the same key first takes back the old picture's weight.
        memory.put(key, picture)?.let { held -= weight(it) }
        held += weight(picture)
        // Recency, not arrival: what was looked at lately outlives whatever was opened once and forgotten.
        val oldest = memory.entries.iterator()
        // Iteration starts at the least recently used entry; if one picture alone exceeds ROOM,
        // all others go and held stays over budget.
        while (held > ROOM && oldest.hasNext()) {
            val dropped = oldest.next()
            if (dropped.key == key) continue // never drop the picture just kept
            held -= weight(dropped.value)
            oldest.remove()
        }
    }

    /** Loads where memory missed; the disk is read on the background dispatcher, never where it was asked for. */
    suspend fun load(record: DocumentRecord, wait: Boolean = true): ImageBitmap? {
        val key = key(record)
        // A memory hit returns at once, with no delay and no thread switch.
        synchronized(memory) { memory[key] }?.let { return it }
        // delay is cancellable, so a request cancelled during the wait never reaches the workers.
        if (wait) delay(WAIT)
        return withContext(workers) {
            // Checked again on the worker, since another load may have kept the same key in the
            // meantime.
            synchronized(memory) { memory[key] } ?: read(record, key)?.also { keep(key, it) }
        }
    }

    /** Off the screen dispatcher by construction: it is called from the background one and from nowhere else. */
    private fun read(record: DocumentRecord, key: String): ImageBitmap? {
        val kept = File(folder, "$key.jpg")
        // An unreadable cached file falls through to rendering instead of failing.
        if (kept.exists()) runCatching { ImageIO.read(kept) }.getOrNull()?.let { return it.toComposeImageBitmap() }
        // Documents without pages get no cover and nothing is saved, so each load asks again.
        if (record.pages == 0) return null
        // A failed render returns null without saving anything, so a later load retries.
        val picture = runCatching { Pdf.render(Library.file(record), page = 0, width = WIDTH) }.getOrNull() ?: return null
        drawn.incrementAndGet()
        // Saved for this state of the document and no other: older covers of the same document are deleted first.
        runCatching {
            // Failures while saving are swallowed; the rendered picture is still returned, and
            // load keeps it in memory.
            folder.listFiles { file -> file.name.startsWith("${record.id}-") }?.forEach(File::delete)
            // Written under a temporary name and then renamed, so a half-written file never
            // carries the final name.
            val temporary = File(folder, "$key.tmp")
            ImageIO.write(Pictures.opaque(picture), "jpeg", temporary)
            temporary.renameTo(kept)
        }
        return picture.toComposeImageBitmap()
    }

    /** Forget covers of the given documents, in memory and on disk. */
    fun remove(ids: Collection<String>) {
        // Empty input returns before taking the lock or listing the folder.
        if (ids.isEmpty()) return
        synchronized(memory) {
            // Matching keys are collected before removal rather than removed while iterating, and
            // held drops by each removed weight.
            memory.keys.filter { key -> ids.any { key.startsWith("$it-") } }.forEach { key -> memory.remove(key)?.let { held -= weight(it) } }
        }
        runCatching { folder.listFiles { file -> ids.any { file.name.startsWith("$it-") } }?.forEach(File::delete) }
    }
}
