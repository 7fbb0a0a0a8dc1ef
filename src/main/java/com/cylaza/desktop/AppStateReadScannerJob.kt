/*
 * Runs one batch scan for AppState. Scanner.scan hands each file to scanOutcome, which adds
 * readable pages to the shared list and reports full and unread counts. The pages then go to the
 * request, and at most one note explains any shortfall.
 */
package com.cylaza.desktop

import com.cylaza.desktop.imaging.CapturedPage
import kotlin.jvm.internal.Ref
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The batch-scan work proper: scan into a brand-new folder, collecting the pages as the scanner
 * reports them, hand them to the request, and say why the scan fell short if it did. The folder is
 * removed afterwards in every case, cancellation and failure included.
 */
suspend fun AppState.readScannerJob(device: Scanner.Device, choice: Scanner.Choice, request: ScanRequest) {
    val folder = io { newScanFolder() }
    val pages = ArrayList<CapturedPage>()
    // Sticky: once any page reports full, this stays true for the rest of the scan.
    val full = Ref.BooleanRef()
    // Counts every page that arrived but could not be decoded.
    val unread = Ref.IntRef()
    try {
        val outcome = Scanner.scan(device.id, choice, folder) { file, dpi ->
            scanOutcome(file, dpi, this, pages, full, unread)
        }
        // A cancelled job throws here, so nothing is delivered and no note is set, but the finally
        // block still removes the folder.
        coroutineContext.ensureActive()
        if (pages.isNotEmpty()) {
            request.deliver(pages)
            if (outcome.dpi != choice.dpi) say(L("مُسح بدقة %lld، فالماسح لا يقبل الدقة المختارة", outcome.dpi))
        }
        // The one message worth keeping: why the scan stopped short of "all of it".
        val note = when {
            // Branches are checked in order, so running out of memory outranks a scanner problem,
            // which outranks unread pages. For example, full with 3 pages takes the second branch.
            full.element && pages.isEmpty() -> L("ذاكرة هذا الكمبيوتر لا تتسع للصفحة الآن. أغلق برامج أخرى أو اختر دقة أقل.")
            full.element -> L("وصلت %@ فقط: ذاكرة هذا الكمبيوتر لا تتسع للمزيد في مرة واحدة. احفظ هذه ثم امسح الباقي.", pagesLabel(pages.size))
            outcome.problem != null -> outcome.problem.message
            unread.element > 0 -> L("لم تُقرأ %@ مما أرسله الماسح.", pagesLabel(unread.element))
            pages.isEmpty() -> L("لم تصل أي صفحة من الماسح.")
            else -> null
        }
        if (note != null) message = note
    } finally {
        // NonCancellable: the cleanup runs on cancellation too.
        withContext(NonCancellable + Dispatchers.IO) { deleteScanFolder(folder) }
    }
}
