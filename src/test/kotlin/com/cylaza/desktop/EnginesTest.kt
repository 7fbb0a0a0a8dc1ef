/*
 * Builds a one-node ONNX model byte by byte with a small protocol-buffer writer, writes it where
 * the model loader is told to look, and checks that Engines runs it through an installed
 * OnnxNetworks runtime. The model's single Sub node takes inputs a and b in that order, so the
 * result shows the inputs are passed in the network's order. The runtime and the models property
 * are global, so they are set before the call and cleared in finally.
 */
package com.cylaza.desktop

import com.cylaza.desktop.ai.Engines
import com.cylaza.desktop.ai.OnnxNetworks
import java.io.ByteArrayOutputStream
import kotlin.test.assertContentEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class EnginesTest {
    /** Protocol-buffer writing, just enough for a one-node ONNX model. */
    private class Proto {
        /**
         * Every write appends here; a nested message is copied in as a length-delimited field once
         * its own bytes are finished.
         */
        val out = ByteArrayOutputStream()
        /**
         * Base-128 varint: seven bits per byte, low bits first, high bit set on every byte but the
         * last, so 300 gives 0xAC then 0x02.
         */
        fun varint(value: Long) { var v = value; while (v >= 0x80) { out.write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }; out.write(v.toInt()) }
        /**
         * The key is the field number shifted left three with wire type 0, a varint.
         */
        fun int(field: Int, value: Long) = apply { varint((field shl 3).toLong()); varint(value) }
        /**
         * Wire type 2: the key, then the byte count as a varint, then the bytes.
         */
        fun bytes(field: Int, value: ByteArray) = apply { varint(((field shl 3) or 2).toLong()); varint(value.size.toLong()); out.write(value) }
        fun text(field: Int, value: String) = bytes(field, value.toByteArray())
        fun message(field: Int, value: Proto) = bytes(field, value.out.toByteArray())
    }

    /** A float tensor [1, 3] named [name]. */
    private fun value(name: String) = Proto().text(1, name).message(2, Proto().message(1,
        Proto().int(1, 1).message(2, Proto().message(1, Proto().int(1, 1)).message(1, Proto().int(1, 3)))))

    @Test
    fun `a network runs through the runtime the program installs, inputs in the network's order`() {
        // ONNX GraphProto: one node with inputs a and b (field 1), output y (2) and op type Sub
        // (4), then the graph name (2), inputs (11) and output (12).
        val graph = Proto()
            .message(1, Proto().text(1, "a").text(1, "b").text(2, "y").text(4, "Sub"))
            .text(2, "difference")
            .message(11, value("a")).message(11, value("b")).message(12, value("y"))
        // ONNX ModelProto: IR version 8 in field 1, the graph in field 7, and an opset import in
        // field 8 asking for version 13.
        val model = Proto().int(1, 8).message(7, graph).message(8, Proto().text(1, "").int(2, 13))
        val folder = Fixtures.file("models").apply { mkdirs() }
        folder.resolve("Difference.onnx").writeBytes(model.out.toByteArray())
        System.setProperty("scanoor.models", folder.path)
        Engines.runtime = OnnxNetworks()
        try {
            // 5-1, 7-2, 9-3: the second input is taken from the first, matching the order a then
            // b.
            val out = Engines.run("Difference", listOf(floatArrayOf(5f, 7f, 9f) to longArrayOf(1, 3), floatArrayOf(1f, 2f, 3f) to longArrayOf(1, 3)))
            assertContentEquals(floatArrayOf(4f, 5f, 6f), out)
            // A shape the network can't take, or a network that isn't there, gives null.
            assertNull(Engines.run("Difference", floatArrayOf(1f, 2f), longArrayOf(1, 2)))
            assertNull(Engines.run("Missing", floatArrayOf(1f), longArrayOf(1)))
        } finally {
            // Cleared in finally so a failed assertion does not leave the runtime installed for
            // other tests.
            Engines.runtime = null
            System.clearProperty("scanoor.models")
        }
    }
}
