/*
 * Merges the listed library PDFs, in order, through a temporary file into a new library record,
 * then opens it with the PAGES intent.
 */
package com.cylaza.desktop

import java.io.File

suspend fun mergePdfsToDocument(
    onOpen: (String, ToolIntent?) -> Unit,
    ids: List<String>,
) {
    val made = io {
        val out = File.createTempFile("merged", ".pdf")
        try {
            Pdf.merge(ids.map { Library.file(it) }, out)
            Library.addPdf(out.readBytes(), L("مستند مدمج"))
        } finally {
            out.delete()
        }
    }
    onOpen(made.id, ToolIntent.PAGES)
}
