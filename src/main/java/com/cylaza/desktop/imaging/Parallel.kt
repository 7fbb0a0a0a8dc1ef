/*
 * Runs row-range work on a fixed pool of daemon threads, sized to the core count but capped at
 * twelve, or inline on the caller when the job is small.
 */
package com.cylaza.desktop.imaging

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.math.min

object Parallel {
    private val cores = Runtime.getRuntime().availableProcessors().coerceIn(1, 12)
    private val pool = Executors.newFixedThreadPool(cores) { work -> Thread(work, "raster").apply { isDaemon = true } }

    /** Splits the rows `0 until height` into bands and runs [body] on each band in parallel. */
    fun rows(height: Int, body: (from: Int, to: Int) -> Unit) {
        if (height < 64 || cores == 1) return body(0, height)
        // Up to two bands per core, each about 16 rows or more: 8 cores and height 100 give 6
        // bands, rows 0–16, 16–33, 33–50 and so on.
        val chunks = min(cores * 2, height / 16).coerceAtLeast(1)
        try {
            pool.invokeAll(
                (0 until chunks).map { part ->
                    Callable {
                        body(height * part / chunks, height * (part + 1) / chunks)
                    }
                }
            ).forEach { it.get() }
        } catch (e: ExecutionException) { throw e.cause ?: e }
    }
}
