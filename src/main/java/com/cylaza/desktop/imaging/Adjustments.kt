/*
 * Neutral when all three settings are zero; any nonzero value means the page look is adjusted.
 */
package com.cylaza.desktop.imaging

/** User-controlled "look" of the page: brightness, contrast and sharpness, all neutral at 0. */
data class Adjustments(
    val brightness: Float = 0f,
    val contrast: Float = 0f,
    val sharpness: Float = 0f,
) {
    val neutral: Boolean get() = brightness == 0f && contrast == 0f && sharpness == 0f
}
