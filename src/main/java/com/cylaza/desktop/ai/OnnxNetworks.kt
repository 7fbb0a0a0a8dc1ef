/*
 * The NetworkRuntime the program installs at start: ONNX Runtime, whose jar carries the native
 * libraries for x86 and Arm Linux, Windows and macOS. Sessions are opened once per model file and
 * kept; the environment itself is made only when the first network runs.
 */
package com.cylaza.desktop.ai

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.FloatBuffer
import java.util.concurrent.ConcurrentHashMap

/** Runs ONNX networks: inputs fed in the session's input order, output 0 handed back flat. */
class OnnxNetworks : NetworkRuntime {
    private val environment by lazy { OrtEnvironment.getEnvironment() }

    /** Keyed by path and modification time, so a replaced model file is opened again. */
    private val sessions = ConcurrentHashMap<String, OrtSession>()

    override fun run(model: File, inputs: List<Pair<FloatArray, LongArray>>): FloatArray? = try {
        val session = sessions.getOrPut("${model.path}@${model.lastModified()}") {
            environment.createSession(model.path, OrtSession.SessionOptions())
        }
        val names = session.inputNames.toList()
        if (names.size != inputs.size) {
            null
        } else {
            val tensors = inputs.map { (values, shape) -> OnnxTensor.createTensor(environment, FloatBuffer.wrap(values), shape) }
            try {
                session.run(names.zip(tensors).toMap()).use { result ->
                    val output = (result.get(0) as OnnxTensor).floatBuffer
                    FloatArray(output.remaining()).also { output.get(it) }
                }
            } finally {
                tensors.forEach { it.close() }
            }
        }
    } catch (_: OrtException) {
        // A network that will not load or will not take these shapes leaves the caller its fallback.
        null
    }
}
