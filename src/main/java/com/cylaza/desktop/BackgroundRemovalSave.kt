/*
 * Stamps a watermark on the image, writes it to target as PNG, then reveals the containing folder.
 */
package com.cylaza.desktop

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

internal suspend fun saveWatermarkedImage(state: AppState, target: File, image: BufferedImage) {
    io { ImageIO.write(Watermark.stamp(image), "png", target) }
    state.reveal(target.parentFile)
}
