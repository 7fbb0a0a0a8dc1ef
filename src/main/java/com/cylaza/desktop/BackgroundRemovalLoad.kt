/*
 * Loads an image, applies the background-removal pass selected by inkMode, and publishes the
 * picture through result.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableState
import com.cylaza.desktop.imaging.BackgroundRemoval
import java.awt.image.BufferedImage
import java.io.File

internal suspend fun loadBackgroundRemoval(
    file: File,
    inkMode: MutableState<Boolean>,
    result: MutableState<BufferedImage?>,
) {
    val photo = io {
        val original = Pictures.load(file, 2400)
            ?: error(L("تعذّر قراءة الصورة «%@».", file.name))
        if (inkMode.value) BackgroundRemoval.inkOnly(original)
        else BackgroundRemoval.plainBackground(original)
    }
    result.value = photo
}
