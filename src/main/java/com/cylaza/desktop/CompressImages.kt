/*
 * Re-encodes each listed photo as JPEG into a fresh export folder using maxSide and quality, then
 * reports the size change and reveals the folder.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

internal suspend fun compressImages(
    state: AppState,
    photos: SnapshotStateList<File>,
    maxSide: MutableState<Int>,
    quality: MutableFloatState,
) {
    val folder = state.exportFolder(L("صور مضغوطة"))
    val before = photos.sumOf { it.length() }
    val after = io {
        var total = 0L
        // A second photo with the same base name, such as a.png after a.jpg, is written as "a (2).jpg".
        val written = HashSet<String>()
        photos.forEach { file ->
            val image = Pictures.load(file, maxSide.value) ?: return@forEach
            var out = File(folder, "${file.nameWithoutExtension}.jpg")
            var n = 2
            while (!written.add(out.name.lowercase())) out = File(folder, "${file.nameWithoutExtension} (${n++}).jpg")
            out.writeBytes(Exporters.jpeg(image, quality.floatValue))
            total += out.length()
        }
        total
    }
    state.message = L("من %@ إلى %@", sizeText(before), sizeText(after))
    state.reveal(folder)
}
