/*
 * Lists saved signature PNGs from a Signatures folder under Library.home, created when the object
 * loads. all() returns them by modification time, newest first, or an empty list when listing
 * fails.
 */
package com.cylaza.desktop

import java.io.File

/**
 * The user's signatures: one PNG per signature, kept in a folder under the library home.
 */
object Signatures {

    val folder: File = File(Library.home, "Signatures").also { it.mkdirs() }

    /** The saved signatures, newest first. */
    fun all(): List<File> =
        folder.listFiles { f -> f.extension == "png" }?.sortedByDescending { it.lastModified() } ?: emptyList()
}
