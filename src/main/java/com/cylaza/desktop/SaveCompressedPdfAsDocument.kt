/*
 * Stores the compressed temp file as a new document named after record plus a suffix, then deletes
 * it and clears result.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun saveCompressedPdfAsDocument(
    made: File,
    state: AppState,
    record: DocumentRecord,
    result: MutableState<File?>,
) {
    io { Library.addPdf(made.readBytes(), record.name + " - " + L("مضغوط")) }
    made.delete()
    result.value = null
    state.say(L("تم حفظ المستند"))
}
