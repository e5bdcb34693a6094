/*
 * Reads and edits files through the IntelliJ documents resolved from local file system paths, and
 * streams the paths of edited documents. Reads run inside read actions. Edits and deletes are
 * posted to the UI thread with invokeAndWait and run as write commands, so callers block until
 * they finish. A path that resolves to no file or document makes reads return null and makes
 * writes do nothing.
 */
package com.welterex.neo.platform.facade.intellij.files

import com.welterex.neo.platform.facade.files.FileStats
import com.welterex.neo.platform.facade.files.TextEdit
import com.welterex.neo.platform.facade.files.TextRange
import com.welterex.neo.platform.facade.files.WorkspaceFiles
import com.intellij.openapi.Disposable
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.util.application
import java.nio.file.Path
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * IntelliJ implementation of [WorkspaceFiles], backed by the documents of files in the local file system.
 */
class IntellijWorkspaceFiles(private val parentDisposable: Disposable) : WorkspaceFiles {

    /**
     * Cold flow: each collector registers its own listener on the application-wide multicaster, so
     * it sees edits to every document that has a file path.
     */
    override val changes: Flow<Path> = callbackFlow {
        val multicaster = EditorFactory.getInstance().eventMulticaster
        val listener = object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                // trySend drops the path instead of suspending when the channel buffer is full;
                // documents without a file are skipped.
                pathOf(event.document)?.let { trySend(it) }
            }
        }
        // Also tied to parentDisposable, so the listener goes away when that is disposed, even
        // while the flow is still being collected.
        multicaster.addDocumentListener(listener, parentDisposable)
        // Unregister the listener once the flow is closed.
        awaitClose { multicaster.removeDocumentListener(listener) }
    }

    override fun stats(path: Path): FileStats? = readAction {
        val document = documentOf(path) ?: return@readAction null
        FileStats(
            length = document.textLength,
            lineCount = document.lineCount,
        )
    }

    override fun readRange(path: Path, range: TextRange): String? {
        // A range with a negative start, or with start past end, yields null without touching the
        // document.
        val validRange = range.takeIf { it.isValid() } ?: return null
        return readAction {
            val document = documentOf(path) ?: return@readAction null
            val clampedStart = validRange.start.coerceAtMost(document.textLength)
            // Example: with textLength 10, range 8..15 clamps to 8..10, and 12..20 clamps to
            // 10..10, which returns an empty string.
            val clampedEnd = validRange.end.coerceIn(clampedStart, document.textLength)
            document.getText(com.intellij.openapi.util.TextRange(clampedStart, clampedEnd))
        }
    }

    override fun replaceRanges(path: Path, edits: List<TextEdit>) {
        // Invalid edits are dropped silently; if none remain, the UI thread is never involved.
        val validEdits = edits.filter { it.range.isValid() }
        if (validEdits.isEmpty()) return
        application.invokeAndWait {
            val document = documentOf(path) ?: return@invokeAndWait
            // All edits run in one write command, so they form a single undoable step.
            WriteCommandAction.runWriteCommandAction(null, "Replace Ranges", null, Runnable {
                val originalLength = document.textLength
                // Sort descending by start: replacing a region never shifts an earlier range's offsets.
                validEdits.sortedByDescending { it.range.start }.forEach { (range, replacement) ->
                    if (range.end > originalLength || range.end > document.textLength) return@forEach
                    // Edits whose end is past the original or the current length are skipped. With edits 2..4 and
                    // 8..9, 8..9 is replaced first, so 2..4 still points at the same text.
                    document.replaceString(range.start, range.end, replacement)
                }
                // The document is saved to disk right after the edits, inside the same command.
                FileDocumentManager.getInstance().saveDocument(document)
            })
        }
    }

    override fun delete(path: Path) {
        application.invokeAndWait {
            // A path with no file in the local file system is ignored.
            val file = LocalFileSystem.getInstance().findFileByNioFile(path) ?: return@invokeAndWait
            WriteCommandAction.runWriteCommandAction(null, "Delete File", null, Runnable {
                // This instance is passed as the requestor of the deletion.
                file.delete(this@IntellijWorkspaceFiles)
            })
        }
    }

    /**
     * Valid means 0 <= start <= end; end is not checked against any document length here.
     */
    private fun TextRange.isValid(): Boolean = start in 0..end

    /**
     * Runs action under the application read lock and returns its value.
     */
    private fun <T> readAction(action: () -> T): T = application.runReadAction(Computable { action() })

    /**
     * Null when the path has no virtual file or the file has no document.
     */
    private fun documentOf(path: Path): Document? = LocalFileSystem.getInstance()
        .findFileByNioFile(path)
        ?.let { FileDocumentManager.getInstance().getDocument(it) }

    /**
     * Null for documents with no backing file or no NIO path; the result is normalized before it
     * is emitted on changes.
     */
    private fun pathOf(document: Document): Path? = FileDocumentManager.getInstance()
        .getFile(document)
        ?.toNioPathOrNull()
        ?.normalize()
}
