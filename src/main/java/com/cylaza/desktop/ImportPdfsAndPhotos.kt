/*
 * Imports PDFs one by one. Each becomes either a scan, left in scanned for the preparation step,
 * or a library document appended to added.
 */
package com.cylaza.desktop

import com.cylaza.desktop.imaging.CapturedPage
import com.cylaza.desktop.imaging.PhotographedPdf
import com.cylaza.desktop.imaging.ScanMode
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.importPdfsAndPhotos(
    pdfs: List<File>,
    photos: List<File>,
    scanned: Ref.ObjectRef<Cover.Prepare?>,
    added: MutableList<DocumentRecord>,
    state: AppState,
) {
    for (pdf in pdfs) {
        // Stop cleanly on cancel.
        ensureActive()
        val title = pdf.nameWithoutExtension
        // Only a lone PDF with no photos is checked for photographed pages. With two PDFs, or with
        // any photos, every PDF goes straight to addPdf.
        val photographed = if (pdfs.size == 1 && photos.isEmpty()) {
            runCatching {
                PhotographedPdf.pages(pdf) {
                    // Stop rendering once cancelled or once the session has
                    // no room for another page.
                    ensureActive()
                    // When the session is full, check throws IllegalStateException. The getOrElse
                    // below turns it into null, so the PDF is added as a document.
                    check(state.roomForAPage()) { "no room" }
                }
            }.getOrElse {
                // A cancel still propagates; any other failure means the PDF
                // is imported as an ordinary document.
                if (it is CancellationException) throw it
                null
            }
        } else null
        ensureActive()
        // photographed is non-null only when pdfs holds a single file, so scanned is set at most
        // once per call.
        if (photographed != null) {
            // A photographed PDF goes through the scan preparation like any
            // other scan.
            scanned.element = Cover.Prepare(
                photographed.map { CapturedPage(photo = it) }, ScanMode.DOCUMENT, title, pdf,
            )
        } else {
            added += Library.addPdf(pdf.readBytes(), title)
        }
    }
}
