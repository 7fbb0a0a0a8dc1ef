/*
 * Finds ONNX model files by name across an ordered list of folders and passes them, with the
 * caller's input tensors, to whichever NetworkRuntime is installed. The runtime field is volatile
 * shared state set from outside, and every lookup rescans the folders, so a model added later is
 * still found.
 */
package com.cylaza.desktop.ai

import com.cylaza.desktop.Library
import java.io.File
import kotlin.jvm.Volatile

/**
 * The registry of the learned engines, each a compiled ONNX network found on disk by name.
 *
 * Inference itself sits behind the [NetworkRuntime] seam. When no runtime is set or the
 * network's file is missing, [has] is false and [run] returns null, so callers can fall back
 * to their other paths.
 */
object Engines {

    /** The inference backend, or null when none is installed. */
    @Volatile var runtime: NetworkRuntime? = null

    /** The folder the running code itself sits in, which is where a bundled model is looked for. */
    private val beside: File? by lazy {
        // If the code source, its location or the URI conversion fails, this is null and both
        // folders derived from it drop out of the search.
        runCatching { File(Engines::class.java.protectionDomain.codeSource.location.toURI()).parentFile }.getOrNull()
    }

    /** Every folder a model might sit in, the one named by the `scanoor.models` property first. */
    private fun folders(): List<File> = listOfNotNull(
        System.getProperty("scanoor.models")?.let { File(it) },
        beside?.let { File(it, "models") },
        beside?.parentFile?.let { File(it, "models") },
        File(Library.home, "Models"),
    )

    /** The named network, if it ships. */
    fun model(name: String): File? =
        folders().map { File(it, "$name.onnx") }.firstOrNull { it.isFile }

    /** True when the runtime is present and the network ships, which is when an engine may rely on it. */
    fun has(name: String): Boolean = runtime != null && model(name) != null

    /** Runs the named network on one input tensor, or null when it cannot run. */
    fun run(name: String, input: FloatArray, shape: LongArray): FloatArray? =
        run(name, listOf(input to shape))

    /** Runs the named network on several input tensors, or null when it cannot run. */
    fun run(name: String, inputs: List<Pair<FloatArray, LongArray>>): FloatArray? {
        // The runtime is read once into a local so that a concurrent reset cannot null it between
        // the check and the call. It is also checked before the disk scan.
        val engine = runtime ?: return null
        val file = model(name) ?: return null
        return engine.run(file, inputs)
    }

    /**
     * Bytes of heap left to spend on a model: the heap not yet in use, less a reserve of
     * 150 MB. May be negative when the heap is nearly exhausted.
     */
    fun memoryBudget(): Long {
        val runtime = Runtime.getRuntime()
        // Used heap is total minus free. For example, max 1000 MB, total 400 MB and free 100 MB
        // give 700 MB unused and a 550 MB budget.
        val unused = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        return unused - 150_000_000L
    }
}
