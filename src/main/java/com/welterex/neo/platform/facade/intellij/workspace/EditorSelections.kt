/*
 * Turns an IntelliJ editor's state into a file-bound EditorSelection with 1-based positions.
 * Editor.currentSelection reads the selection model's per-caret starts and ends.
 * Editor.selectionOf binds those to the document's line lookups, and editorSelectionOf does the
 * offset-to-position arithmetic. selectionOrCaretLine falls back to the caret's whole line, and
 * every path gives null unless Document.filePath finds a local file.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.files.EditorPosition
import com.welterex.neo.platform.facade.files.EditorSelection
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.toNioPathOrNull
import java.nio.file.Path

/**
 * Builds an [EditorSelection] from a block-selection model's per-range [starts] and [ends].
 *
 * Only a single range is supported; a multi-range selection, an empty range or a missing [file]
 * give null. The caller passes [com.intellij.openapi.editor.Document]'s `::getLineNumber` and
 * `::getLineStartOffset` method references. The inclusive end is derived from the exclusive
 * end offset: a range ending exactly at the start of a line reports the last line touched instead
 * of including the following line. Positions are 1-based.
 */
internal fun editorSelectionOf(
    file: Path?,
    starts: IntArray,
    ends: IntArray,
    lineOf: (offset: Int) -> Int,
    lineStart: (line: Int) -> Int,
): EditorSelection? {
    if (file == null || starts.size != 1 || ends.size != 1) return null
    val startOffset = starts.single()
    val endOffset = ends.single()
    // Rejects an empty or reversed range. It also guarantees endOffset - 1 is at least
    // startOffset, so the end computed below never comes before the start.
    if (endOffset <= startOffset) return null
    val startLine = lineOf(startOffset)
    val lastLine = if (lineStart(lineOf(endOffset)) == endOffset) {
        endOffset - 1
    } else {
        endOffset
    }
    val endLine = lineOf(lastLine)
    return EditorSelection(
        path = file,
        start = EditorPosition(line = startLine + 1, column = startOffset - lineStart(startLine) + 1),
        end = EditorPosition(line = endLine + 1, column = lastLine - lineStart(endLine) + 1),
    )
}

/** The given selection ranges of this editor, or null for a multi-range or empty selection. */
internal fun Editor.selectionOf(
    starts: IntArray,
    ends: IntArray,
): EditorSelection? {
    val document = document
    return editorSelectionOf(
        file = document.filePath(),
        starts = starts,
        ends = ends,
        lineOf = document::getLineNumber,
        lineStart = document::getLineStartOffset,
    )
}

/** The current native selection of this editor, or null for a multi-range or empty selection. */
internal fun Editor.currentSelection(): EditorSelection? {
    // A caret without a selection gives an equal start and end, which editorSelectionOf rejects,
    // so the result is then null.
    val selectionModel = selectionModel
    return selectionOf(
        starts = selectionModel.blockSelectionStarts,
        ends = selectionModel.blockSelectionEnds,
    )
}

/** The explicit selection if there is one; otherwise the caret's whole line. */
internal fun Editor.selectionOrCaretLine(): EditorSelection? = currentSelection() ?: caretLine()

/** The whole line the caret is on, as a 1-based inclusive range. */
private fun Editor.caretLine(): EditorSelection? {
    val document = document
    val file = document.filePath() ?: return null
    // With more than one caret the result is null rather than one caret being picked.
    val caret = caretModel.allCarets.singleOrNull() ?: return null
    val lineIndex = caret.logicalPosition?.line ?: return null
    // getLineEndOffset stops before the line separator, so the end column is one past the last
    // character. A line "abc" gives end column 4, and an empty line gives column 1 at both ends.
    val lineLength = document.getLineEndOffset(lineIndex) - document.getLineStartOffset(lineIndex)
    return EditorSelection(
        path = file,
        start = EditorPosition(line = lineIndex + 1, column = 1),
        end = EditorPosition(line = lineIndex + 1, column = lineLength + 1),
    )
}

/** The normalized file path of this document, or null when it has no local-file backing. */
internal fun Document.filePath(): Path? {
    val virtualFile = FileDocumentManager.getInstance().getFile(this) ?: return null
    // Files in non-local file systems, such as archive entries, also give null.
    if (!virtualFile.isInLocalFileSystem) return null
    // normalize removes redundant "." and ".." name elements.
    return virtualFile.toNioPathOrNull()?.normalize()
}
