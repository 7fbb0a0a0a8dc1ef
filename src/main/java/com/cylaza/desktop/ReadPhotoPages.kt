/*
 * Decodes photos into captured pages until a cancel, a full session, or a photo too large to
 * decode. Skipped files are tallied for the caller.
 */
package com.cylaza.desktop

import com.cylaza.desktop.imaging.CapturedPage
import com.cylaza.desktop.imaging.Picture
import com.cylaza.desktop.imaging.ScanLayouts
import com.cylaza.desktop.imaging.ScanMode
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.readPhotoPages(
    photos: List<File>,
    state: AppState,
    left: Ref.IntRef,
    unread: ArrayList<String>,
    mode: ScanMode,
): List<CapturedPage> {
    val pages = ArrayList<CapturedPage>()
    for ((index, photo) in photos.withIndex()) {
        // Stop on cancel, and when the session has no room for another page.
        ensureActive()
        if (!state.roomForAPage()) {
            // left counts the photos not yet tried, this one included. With 5 photos and no room
            // at index 3, left becomes 2.
            left.element = photos.size - index
            break
        }
        val source = try {
            Pictures.load(photo)
        } catch (_: OutOfMemoryError) {
            // A photo too large to decode halts like a full session; the
            // pages already read are kept.
            left.element = photos.size - index
            break
        }
        if (source == null) {
            // A photo that Pictures.load returns null for is only named in unread, and the loop
            // goes on to the next one.
            unread += photo.name
            continue
        }
        pages += CapturedPage(photo = Picture.of(source))
    }
    // In book mode a two-page spread splits into its pages.
    return if (mode == ScanMode.BOOK) {
        pages.flatMap {
            // Checking before each split lets a cancel stop a long book part way through.
            ensureActive()
            ScanLayouts.splitBook(it)
        }
    } else {
        pages
    }
}
