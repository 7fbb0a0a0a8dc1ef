/*
 * Wraps a task so that a failure becomes a user message, and only the current owner clears the
 * busy state.
 */
package com.cylaza.desktop

import java.util.concurrent.CancellationException

/**
 * Run one task: turn a throw into a message instead of letting it escape; cancellation passes
 * through. The busy state is released only when this task is still the owner, so a task that has
 * taken over in the meantime is left alone.
 */
suspend fun AppState.runTask(work: suspend () -> Unit, mine: Any?) {
    try {
        try {
            work()
        } catch (c: CancellationException) {
            // Rethrown so that a cancelled task is not reported as a problem.
            throw c
        } catch (e: Throwable) {
            e.printStackTrace()
            message = AppState.problem(e)
        }
    } finally {
        // Identity check, so a newer task that replaced owner keeps its busy state.
        if (owner === mine) {
            owner = null
            busy = null
        }
    }
}
