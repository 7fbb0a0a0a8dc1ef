package com.cylaza.desktop.imaging

import com.cylaza.desktop.PaperSize

/**
 * What preparing a page for the PDF is allowed to do.
 *
 * [flatten] lets an automatically found page be rectified by UVDoc. [ai] is
 * separate from it and is handed to the look.
 */
data class PrepareOptions(
    val look: ScanLook = ScanLook.PDF_AI,
    val paper: PaperSize = PaperSize.ORIGINAL,
    val flatten: Boolean = true,
    val ai: Boolean = true,
)
