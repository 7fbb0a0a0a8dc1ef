/*
 * Licensing.consume runs only after work returns without throwing.
 */
package com.cylaza.desktop

/** Runs [work], then records its use with [Licensing]. */
internal suspend fun paid(work: suspend () -> Unit) {
    work()
    Licensing.consume()
}
