/*
 * Wraps the AWT system clipboard with three operations: putting text, putting a file list, and
 * reading an image. Each body runs inside runCatching, so any exception becomes false or null
 * instead of reaching the caller.
 */
package com.cylaza.desktop

import java.awt.Color
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File

/** System clipboard access. Every call is best-effort and never throws; the return tells whether it
 *  actually happened. */
object Clipboard {
    fun putText(text: String): Boolean = runCatching {
        // With a null owner, no notice arrives when another program replaces the contents.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }.isSuccess

    /** Puts [files] on the clipboard as a file list ([DataFlavor.javaFileListFlavor]). */
    fun putFiles(files: List<File>): Boolean = runCatching {
        val offer = object : Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
            // Returns the list whatever flavor is asked for, relying on the single flavor
            // advertised above.
            override fun getTransferData(flavor: DataFlavor): Any = files
        }
        Toolkit.getDefaultToolkit().systemClipboard.setContents(offer, null)
    }.isSuccess

    /** What is on the clipboard, as a picture, re-drawn onto an opaque RGB page over white.
     *  null: nothing there, not an image, or the platform refusing. */
    fun picture(): BufferedImage? = runCatching {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        // runCatching is inline, so this returns null from picture itself before any read is
        // attempted.
        if (!clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) return null
        val image = clipboard.getData(DataFlavor.imageFlavor) as Image
        val opaque = BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB)
        val g = opaque.createGraphics()
        // Painting white first makes any transparent pixels of the source come out white in the
        // RGB copy.
        g.color = Color.WHITE
        g.fillRect(0, 0, opaque.width, opaque.height)
        g.drawImage(image, 0, 0, null)
        g.dispose()
        opaque
    }.getOrNull()
}
