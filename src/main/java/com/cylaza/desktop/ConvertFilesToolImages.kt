/*
 * Loads the images, builds one PDF at the chosen paper size, adds it to the library and opens it
 * for editing.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableState
import java.io.File

/** Images → PDF, imported as an editable PDF. */
internal suspend fun convertImagesToPdf(
    files: List<File>, paper: MutableState<PaperSize>, onOpen: (String, ToolIntent) -> Unit,
) {
    val made = io {
        // error aborts the whole batch on the first image that fails to load.
        val photos = files.map {
            Pictures.load(it, 3000)
                ?: error(L("تعذّر قراءة الصورة «%@».", it.name))
        }
        val out = File.createTempFile("images", ".pdf")
        Pdf.fromImages(photos, out, paper.value)
        // The record is named after the first image, and out is deleted only after its bytes are
        // read.
        val rec = Library.addPdf(out.readBytes(), files.first().nameWithoutExtension)
        out.delete()
        rec
    }
    onOpen(made.id, ToolIntent.EDIT)
}
