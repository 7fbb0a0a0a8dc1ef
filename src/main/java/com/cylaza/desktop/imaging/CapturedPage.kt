/*
 * Holds one captured photo with its corners, crop and rotation state.
 */
package com.cylaza.desktop.imaging

import java.util.concurrent.atomic.AtomicLong

/**
 * One captured photo (paper side) with its detected corners, crop and rotation.
 */
data class CapturedPage(
    val id: Long = next.incrementAndGet(),
    val photo: Picture,
    val corners: List<Pt>? = null,              // null -> could not auto-detect
    val manuallyCropped: Boolean = false,       // user drew the crop
    val quarterTurns: Int = 0,
    val detected: Boolean = corners != null,
    val dpi: Int = 0,
) {
    /**
     * Shared counter: each page built without an explicit id gets the next value from 1; copy()
     * keeps the id and detected unless they are passed.
     */
    private companion object { val next = AtomicLong() }
}
