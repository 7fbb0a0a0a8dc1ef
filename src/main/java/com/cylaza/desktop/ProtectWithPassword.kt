/*
 * Watermarks the PDF into a temporary file, then password-protects that copy into the target.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableState
import java.io.File

/** حماية بكلمة مرور، بعد وضع العلامة المائية. */
internal suspend fun protectWithPassword(
    state: AppState,
    file: File,
    target: File,
    passwordState: MutableState<String>,
) {
    io {
        val marked = File.createTempFile("marked", ".pdf")
        // The unprotected copy is deleted whether stamping and protecting succeed or throw.
        try {
            Watermark.stampPdf(file, marked)
            Pdf.protect(marked, target, passwordState.value)
        } finally {
            marked.delete()
        }
    }
    state.message = L("حُفظ الملف المحمي. لا يُفتح إلا بكلمة المرور.")
}
