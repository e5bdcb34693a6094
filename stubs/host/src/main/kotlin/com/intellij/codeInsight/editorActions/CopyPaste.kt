// Stand-ins for the IDE platform's copy post-processors, which add their own data to what an editor copies
// (the host's editor asks them on copy).
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile
import java.awt.datatransfer.DataFlavor

interface TextBlockTransferableData {
    fun getFlavor(): DataFlavor
}

abstract class CopyPastePostProcessor<T : TextBlockTransferableData> {
    abstract fun collectTransferableData(file: PsiFile, editor: Editor, startOffsets: IntArray, endOffsets: IntArray): List<T>

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<CopyPastePostProcessor<*>>("com.intellij.copyPastePostProcessor")
    }
}
