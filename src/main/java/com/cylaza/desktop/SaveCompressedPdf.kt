/*
 * Overwrites the record's stored PDF with the compressed temp file's bytes, then deletes that
 * file, clears result and confirms.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun saveCompressedPdf(
    made: File,
    state: AppState,
    record: DocumentRecord,
    result: MutableState<File?>,
) {
    io { Library.savePdf(record.id, made.readBytes()) }
    made.delete()
    result.value = null
    state.say(L("تم حفظ المستند"))
}
