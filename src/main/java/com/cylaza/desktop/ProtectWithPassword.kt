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
        Watermark.stampPdf(file, marked)
        Pdf.protect(marked, target, passwordState.value)
        // Reached only when stamping and protecting both return; a throw from either skips this
        // delete.
        marked.delete()
    }
    state.message = L("حُفظ الملف المحمي. لا يُفتح إلا بكلمة المرور.")
}
