// Stand-in for the IDE platform's CopyPasteManager: the system clipboard (none when headless).
package com.intellij.openapi.ide

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.Transferable

class CopyPasteManager private constructor() {
    private val clipboard get() = if (GraphicsEnvironment.isHeadless()) null else Toolkit.getDefaultToolkit().systemClipboard

    /**
     * When headless, this drops the content; the platform also keeps its own copy history.
     */
    fun setContents(content: Transferable) {
        clipboard?.setContents(content, null)
    }

    val contents: Transferable? get() = runCatching { clipboard?.getContents(null) }.getOrNull()

    companion object {
        private val instance = CopyPasteManager()

        @JvmStatic
        fun getInstance(): CopyPasteManager = instance
    }
}
