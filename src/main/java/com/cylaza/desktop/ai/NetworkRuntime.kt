package com.cylaza.desktop.ai

import java.io.File

/**
 * Runs a network from its model file. Putting it behind an interface keeps the application
 * free of any dependency on a particular inference library.
 *
 * Each input is a flat `FloatArray` carried with its dimensions, so the runtime can reshape it
 * to what the network asks for, and the output is a flat `FloatArray` as well, so the
 * runtime's own tensor type never reaches this side of the boundary.
 */
fun interface NetworkRuntime {
    /** Runs the model and returns its output, or null when the network cannot be used for this input. */
    fun run(model: File, inputs: List<Pair<FloatArray, LongArray>>): FloatArray?
}
