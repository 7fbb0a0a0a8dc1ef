/*
 * Stamps the current text, opacity and colour from a PDF into a temporary file, stores it as a new
 * library record named after the source, then opens it for editing.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.awt.Color
import java.io.File

suspend fun applyWatermark(
    onOpen: (String, ToolIntent?) -> Unit,
    file: File,
    source: DocumentRecord,
    textState: MutableState<String>,
    opacityState: MutableFloatState,
    colourState: MutableState<Color>,
) {
    val made = io {
        val out = File.createTempFile("watermark", ".pdf")
        try {
            // Reads each state once as the stamp runs and trims the text's outer whitespace.
            Pdf.watermarkText(
                file,
                out,
                textState.value.trim(),
                opacityState.floatValue,
                colourState.value,
            )
            Library.addPdf(out.readBytes(), "${source.name} - ${L("علامة مائية")}")
        } finally {
            out.delete()
        }
    }
    onOpen(made.id, ToolIntent.EDIT)
}
