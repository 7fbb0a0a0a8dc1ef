/*
 * Lazily resolves and creates the app's data folder under LOCALAPPDATA or ~/Library/Application
 * Support.
 */
package com.cylaza.desktop

import java.io.File

val appHome: File by
    lazy {
    val win = System.getenv("LOCALAPPDATA")?.let { File(it) }
        ?: File(System.getProperty("user.home"), "Library/Application Support")
    // أبقِ مكتبة المستخدم عند التحديث من الاسم القديم (مرة واحدة)
    val base = File(win, "Scanoor")
    val legacy = File(win, "PDF AI EDITOR")
    // The migration runs only when there is no cylaza.data override and the new folder does not yet
    // exist; a failed rename is ignored.
    if (System.getProperty("cylaza.data") == null && legacy.isDirectory && !base.exists()) {
        runCatching { legacy.renameTo(base) }
    }
    val dir = File(System.getProperty("cylaza.data") ?: base.path)
    dir.mkdirs()
    dir
}
