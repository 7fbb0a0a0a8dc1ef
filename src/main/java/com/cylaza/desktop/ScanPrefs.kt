/*
 * Names under which the scanner choice, resolution, source and area are stored.
 */
package com.cylaza.desktop

/** Preference keys for the scanner settings. */
object ScanPrefs {
    const val DEVICE = "scanoor.scanner"
    const val DPI = "scanoor.scanDpi"
    const val SOURCE = "scanoor.scanSource"
    const val AREA = "scanoor.scanArea"
}
