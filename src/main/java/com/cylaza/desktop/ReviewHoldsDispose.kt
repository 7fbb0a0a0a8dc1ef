/*
 * Effect cleanup that removes the holdsUnsaved hook from AppState on dispose, but leaves alone a
 * hook that another effect installed later.
 */
package com.cylaza.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class ReviewHoldsDispose(
    private val state: AppState,
    private val holds: () -> Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // Only clear the hook if it is still the one this effect installed.
        if (state.holdsUnsaved === holds) state.holdsUnsaved = null
    }
}
