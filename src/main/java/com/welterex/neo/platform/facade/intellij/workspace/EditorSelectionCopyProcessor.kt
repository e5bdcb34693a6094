/*
 * Joins the platform copy step, turning the copied editor offsets into at most one EditorSelection
 * via selectionOf and wrapping it as transferable data.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.intellij.codeInsight.editorActions.CopyPastePostProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/** Carries editor selections on the platform copy lifecycle. */
class EditorSelectionCopyProcessor : CopyPastePostProcessor<EditorSelectionTransferableData>() {

    /**
     * When selectionOf yields null the list is empty, so the copy goes ahead without the extra
     * payload.
     */
    override fun collectTransferableData(
        file: PsiFile,
        editor: Editor,
        startOffsets: IntArray,
        endOffsets: IntArray,
    ): List<EditorSelectionTransferableData> =
        listOfNotNull(editor.selectionOf(startOffsets, endOffsets)?.let(::EditorSelectionTransferableData))
}
