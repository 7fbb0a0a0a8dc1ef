/*
 * Renders the text file as a PDF named after it, then opens that record for editing.
 */
package com.cylaza.desktop

import java.io.File

/** Text → PDF, imported as an editable PDF. */
internal suspend fun convertTextToPdf(file: File, onOpen: (String, ToolIntent) -> Unit) {
    val made = io {
        Library.addPdf(Pdf.textPdf(file.readText()), file.nameWithoutExtension)
    }
    onOpen(made.id, ToolIntent.EDIT)
}
