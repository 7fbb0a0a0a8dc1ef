/*
 * Loads the chosen image and shows it as the before picture. It then restores it using the upscale
 * and colourise flags and publishes the result as the after picture.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableState
import com.cylaza.desktop.imaging.PhotoRestoration
import com.cylaza.desktop.imaging.Picture
import java.awt.image.BufferedImage
import java.io.File

/** ترميم الصورة المختارة. */
internal suspend fun restorePhoto(
    file: File,
    beforeState: MutableState<BufferedImage?>,
    upscaleState: MutableState<Boolean>,
    colouriseState: MutableState<Boolean>,
    afterState: MutableState<BufferedImage?>,
) {
    // A null from load becomes an exception naming the file, so neither picture state is set.
    val source = io { Pictures.load(file, 1600) }
        ?: throw IllegalStateException(L("تعذّر قراءة الصورة «%@».", file.name))
    beforeState.value = source

    val restored = io {
        PhotoRestoration.restore(
            Picture.of(source),
            PhotoRestoration.Options(upscaleState.value, colouriseState.value),
        ).toImage()
    }
    afterState.value = restored
}
