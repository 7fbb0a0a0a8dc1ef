/*
 * Compresses a PDF into a temp file, toward a byte target when kb is set or with the levels entry
 * at level otherwise, keeping it only if smaller.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun compressPdf(
    file: File,
    state: AppState,
    kb: Int?,
    levels: List<Triple<String, Float, Float>>,
    level: MutableState<Int>,
    result: MutableState<File?>,
) {
    val out = File.createTempFile("compressed", ".pdf")
    val after = try {
        io {
            if (kb != null) {
                // kb is multiplied by 1024, so 500 becomes a 512000-byte target.
                Pdf.compressTo(file, out, kb * 1024L)
            } else {
                val applied = levels[level.value]
                Pdf.compress(file, out, applied.third, applied.second)
            }
        }
    } catch (failure: Throwable) {
        out.delete()
        throw failure
    }
    if (after >= file.length()) {
        out.delete()
        // The earlier result is dropped, so its file goes too.
        result.value?.delete()
        result.value = null
        state.message = L("الملف مضغوط أصلًا؛ لم يصغر أكثر.")
    } else {
        // The previous temp output is deleted before being replaced.
        result.value?.delete()
        result.value = out
        // Tell the user when the file could not be shrunk to the target size.
        if (kb != null && after > kb * 1024L) {
            state.say(L("أصغر ما أمكن: %@", sizeText(after)))
        }
    }
}
