/*
 * Moves text and images to and from the system clipboard through CopyPasteManager. Both writes
 * hand setContents to invokeLater, so they return before the clipboard changes. A read made right
 * after a write may therefore still see the old contents, because the read itself runs on the
 * calling thread. Image bytes are decoded before anything is scheduled, so input that is not an
 * image never touches the clipboard.
 */
package com.welterex.neo.platform.facade.intellij.clipboard

import com.welterex.neo.platform.facade.clipboard.ClipboardPort
import com.welterex.neo.platform.facade.clipboard.ImageTransferable
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.util.getApplication
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable

/**
 * [ClipboardPort] backed by [CopyPasteManager]. It wraps the IntelliJ clipboard API only and holds
 * no state. [read] may return null, so callers must handle the "no system clipboard available" case.
 */
internal object IntellijClipboardPort : ClipboardPort {

    /**
     * Writes [text] to the system clipboard, scheduled on the application thread via invokeLater.
     */
    override fun write(text: String) {
        getApplication().invokeLater {
            CopyPasteManager.getInstance().setContents(StringSelection(text))
        }
    }

    /**
     * Writes a decoded image to the system clipboard, scheduled on the application thread via
     * invokeLater. Skips with a warning when [bytes] do not decode to an image.
     */
    override fun writeImage(bytes: ByteArray) {
        // Decoding runs on the caller's thread, and a null result means the bytes are not an
        // image.
        val transferable = ImageTransferable.of(bytes)
        if (transferable == null) {
            // Logs only the byte count, never the data itself.
            logger.warn { "Clipboard image write skipped: ${bytes.size} bytes do not decode to an image" }
            return
        }
        getApplication().invokeLater {
            CopyPasteManager.getInstance().setContents(transferable)
        }
    }

    /** Returns the current system clipboard contents; the value may be null if unavailable. */
    override fun read(): Transferable? = CopyPasteManager.getInstance().contents
}
