/*
 * Starts the program on this machine with its stand-ins: the licence server stand-in on loopback,
 * with `cylaza.server` pointed at it, and the folder scanner reading the pictures in the folder
 * that `scanoor.scannerPages` names. Never shipped: the program's own entry is MainKt.
 */
package com.cylaza.desktop.stubs

import com.cylaza.desktop.Scanner
import java.io.File

fun main(arguments: Array<String>) {
    val licences = LicenceServer()
    System.setProperty("cylaza.server", licences.address)
    val pages = File(System.getProperty("scanoor.scannerPages") ?: "target/scanner-pages").apply { mkdirs() }
    Scanner.engine = FolderScanner(pages)
    com.cylaza.desktop.main(arguments)
}
