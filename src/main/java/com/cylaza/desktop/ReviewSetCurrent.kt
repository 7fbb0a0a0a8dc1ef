/*
 * When invoked, stores its fixed index i into the shared current state.
 */
package com.cylaza.desktop

import androidx.compose.runtime.MutableIntState

internal class ReviewSetCurrent(private val i: Int, private val current: MutableIntState) : () -> Unit {
    override fun invoke() {
        current.intValue = i
    }
}
