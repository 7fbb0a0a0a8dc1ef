/*
 * STAND-IN for a document scanner, which this machine does not have. It plays one from a folder
 * of page pictures, speaking the same lines as scan.ps1: `list` names one device while the folder
 * holds pictures and none while it is empty, then says N, and `scan` copies each picture into the
 * scan folder under a fresh name with its D, P and N lines (X noscanner when there are none),
 * stopping at the `stop` file. Never shipped.
 */
package com.cylaza.desktop.stubs

import com.cylaza.desktop.AppState
import com.cylaza.desktop.Scanner
import java.io.File
import java.util.UUID

class FolderScanner(private val pages: File) : Scanner.Engine {
    private fun pictures() = pages.listFiles { f -> f.extension.lowercase() in AppState.PICTURES }.orEmpty().sortedBy { it.name }

    override suspend fun run(arguments: List<String>, line: suspend (String) -> Unit): Int {
        fun option(name: String) = arguments.getOrNull(arguments.indexOf(name) + 1)
        val pictures = pictures()
        when (arguments.firstOrNull()) {
            "list" -> {
                if (pictures.isNotEmpty()) line("S\tfolder-scanner\tStand-in scanner (${pages.name})")
                line("N")
            }
            "scan" -> {
                if (pictures.isEmpty()) {
                    line(if (option("-Source") == "feeder") "X\t0x80210003" else "X\tnoscanner")
                    return 0
                }
                val folder = File(option("-Folder") ?: return 1)
                line("D\t${option("-Dpi") ?: "300"}")
                for ((index, picture) in pictures.withIndex()) {
                    if (File(folder, "stop").exists()) break
                    val copy = File(folder, "page-${index + 1}-${UUID.randomUUID()}.${picture.extension}")
                    picture.copyTo(copy)
                    line("P\t${index + 1}\t${copy.name}")
                }
                line("N")
            }
            else -> return 2
        }
        return 0
    }
}
