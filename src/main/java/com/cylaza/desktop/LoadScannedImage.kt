/*
 * Decodes one scanned file into a Picture. A full session is reported through full, and a failed
 * decode through unread.
 */
package com.cylaza.desktop

import com.cylaza.desktop.imaging.Picture
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Reads one scanned image back in, then deletes the file, whether it
 * decoded or not.
 */
internal suspend fun loadScannedImage(
    file: File,
    state: AppState,
    full: Ref.BooleanRef,
    unread: Ref.IntRef,
): Picture? = try {
    try {
        when {
            // No room for another page: the session is full.
            !state.roomForAPage() -> {
                full.element = true
                null
            }
            else -> Pictures.load(file, Int.MAX_VALUE)?.let(Picture::of).also {
                // A null decode raises unread by one but leaves full unset, so scanning goes on.
                if (it == null) unread.element++
            }
        }
    } catch (_: OutOfMemoryError) {
        // A page too large to decode also ends the session as full.
        full.element = true
        null
    }
} finally {
    // The finally block also runs when the session is full, so that file is removed unread.
    file.delete()
}
