/*
 * Turns one scanned file into a strip page and updates the busy message with the running page
 * count.
 */
package com.cylaza.desktop

import com.cylaza.desktop.imaging.CapturedPage
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes one scanned image for the strip off the main thread and adds it
 * to [pages]. Every file is deleted as it is consumed, decoded or not.
 *
 * @return false when the session filled up, so the caller stops scanning.
 */
internal suspend fun scanOutcome(
    file: File,
    dpi: Int,
    state: AppState,
    pages: ArrayList<CapturedPage>,
    full: Ref.BooleanRef,
    unread: Ref.IntRef,
): Boolean {
    val image = withContext(Dispatchers.Default) { loadScannedImage(file, state, full, unread) }
    if (image != null) {
        pages += CapturedPage(photo = image, dpi = dpi)
        state.busy = L("جارٍ المسح… وصلت %@", pagesLabel(pages.size))
    }
    // full may have been set by this call or an earlier one. Since nothing here resets it, every
    // later call returns false, even one that added a page.
    return !full.element
}
