/*
 * Wraps an EditorSelection so it can travel on the clipboard as text-block data, tagged with one
 * shared data flavor.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.files.EDITOR_SELECTION_FLAVOR
import com.welterex.neo.platform.facade.files.EditorSelection
import com.welterex.neo.platform.facade.files.EditorSelectionTransfer
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import java.awt.datatransfer.DataFlavor

/** Clipboard data carrying an [EditorSelection]. */
class EditorSelectionTransferableData(override val selection: EditorSelection) :
    TextBlockTransferableData, EditorSelectionTransfer {
    /**
     * Readers on the paste side locate this payload by matching EDITOR_SELECTION_FLAVOR.
     */
    override fun getFlavor(): DataFlavor = EDITOR_SELECTION_FLAVOR
}
