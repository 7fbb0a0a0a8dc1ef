/*
 * Watermarks the restored image, writes it to the target through the JPEG exporter with 0.94f,
 * then reveals the containing folder.
 */
package com.cylaza.desktop

import java.awt.image.BufferedImage
import java.io.File

/** حفظ الصورة المرمّمة كملف جديد، بعد وضع العلامة المائية. */
internal suspend fun saveRestoredPhoto(state: AppState, target: File, image: BufferedImage) {
    io {
        val stamped = Watermark.stamp(image)
        target.writeBytes(Exporters.jpeg(stamped, 0.94f))
    }
    state.reveal(target.parentFile)
}
