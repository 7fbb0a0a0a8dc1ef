/*
 * Enumerates, as a closed set of variants, the screens that can sit over the home screen, so an
 * exhaustive when must handle each one.
 */
package com.cylaza.desktop

import com.cylaza.desktop.imaging.CapturedPage
import com.cylaza.desktop.imaging.ScanMode
import java.io.File

/**
 * A screen shown over the home screen.
 */
sealed interface Cover {
    data class Editor(val id: String, val intent: ToolIntent) : Cover

    /**
     * Unlike Editor, the id is optional and defaults to null.
     */
    data class Tool(val intent: ToolIntent, val id: String? = null) : Cover
    data class Prepare(
        val pages: List<CapturedPage>,
        val mode: ScanMode,
        val name: String? = null,
        val original: File? = null,
    ) : Cover
    data object About : Cover
    data object QR : Cover
}
