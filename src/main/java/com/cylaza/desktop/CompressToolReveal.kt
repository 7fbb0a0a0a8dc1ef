/*
 * Stamps the watermark from made into where inside io, then reveals the containing folder.
 */
package com.cylaza.desktop

import java.io.File

/** Stamps the watermark onto a compressed PDF, then reveals it. */
internal suspend fun revealCompressed(state: AppState, where: File, made: File) {
    io { Watermark.stampPdf(made, where) }
    state.reveal(where.parentFile)
}
