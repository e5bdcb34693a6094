/*
 * Keeps Swing components embedded as inlays beneath given lines of open editors, in step with a
 * StateFlow of line blocks. add subscribes to file-open events and collects the flow on the EDT.
 * Each emission, and each opened file, resyncs every text editor by diffing the wanted blocks
 * against the inlays already mounted. The map of mounted inlays is shared by the listener and the
 * collector. When the scope completes, the bus connection is dropped and every mounted inlay is
 * disposed.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.workspace.EditorLineBlock
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorEmbeddedComponentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Mounts [EditorLineBlock]s between the lines of the matching editors.
 *
 * Each block becomes an inlay holding a Swing component, placed through
 * [EditorEmbeddedComponentManager] below the block's line.
 */
class EditorLineBlocks(
    private val project: Project,
    private val scope: CoroutineScope,
) {
    /**
     * Each call keeps its own map of mounted inlays, so separate flows mount independently.
     */
    fun add(blocks: StateFlow<List<EditorLineBlock>>) {
        // The inlays currently mounted, per editor.
        val shown = mutableMapOf<EditorEx, MutableMap<BlockId, Inlay<*>>>()

        // --- EDT: inlays and editor bookkeeping ---
        fun syncEditor(editor: EditorEx) {
            val path = editor.document.filePath()
            // associateBy keeps the last block per key and line, so duplicates in one file
            // collapse to a single inlay.
            val wanted = blocks.value
                .filter { it.path == path }
                .associateBy { BlockId(it.key, it.line) }

            // Example: mounted {(a,3),(b,5)}, wanted {(a,4),(b,5)} disposes (a,3), mounts (a,4)
            // and leaves (b,5) alone. A block that inlayOf rejects is not recorded, so it is
            // retried on the next sync.
            val current = shown.getOrPut(editor) { mutableMapOf() }
            // Gone from state, or moved to another line or key.
            (current.keys - wanted.keys).forEach { current.remove(it)?.dispose() }
            // New in state.
            (wanted - current.keys).forEach { (id, block) ->
                inlayOf(editor, block)?.let { current[id] = it }
            }
        }

        fun syncAll() {
            // Disposed editors are dropped first, so later syncs and the final cleanup skip them.
            shown.keys.removeAll { it.isDisposed }
            FileEditorManager.getInstance(project).allEditors
                .mapNotNull { (it as? TextEditor)?.editor as? EditorEx }
                .forEach(::syncEditor)
        }

        // Editors opened later get their blocks when their file opens.
        val connection = project.messageBus.connect().apply {
            subscribe(
                FileEditorManagerListener.FILE_EDITOR_MANAGER,
                object : FileEditorManagerListener {
                    // Resyncs every editor, not only the one showing the opened file.
                    override fun fileOpened(source: FileEditorManager, file: VirtualFile) = syncAll()
                    override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
                        shown.keys.removeAll { it.isDisposed }
                    }
                },
            )
        }
        // Completion includes cancellation, so the listener never outlives the scope.
        scope.coroutineContext.job.invokeOnCompletion { connection.disconnect() }

        // When the scope is cancelled, every mounted inlay is disposed.
        scope.launch(Dispatchers.EDT) {
            try {
                // StateFlow replays its current value, so the first sync runs as soon as
                // collection starts. collect never returns normally, so the finally block runs on
                // cancellation.
                blocks.collect { syncAll() }
            } finally {
                shown.values.forEach { inlays -> inlays.values.forEach(Inlay<*>::dispose) }
                shown.clear()
            }
        }
    }

    /** An inlay renders in the gap below [EditorLineBlock.line] (1-based). */
    private fun inlayOf(editor: EditorEx, block: EditorLineBlock): Inlay<*>? {
        val document = editor.document
        // Lines are 1-based: with 10 lines, 1..10 are accepted, and an empty document rejects
        // every block.
        if (block.line !in 1..document.lineCount) return null

        val properties = EditorEmbeddedComponentManager.Properties(
            EditorEmbeddedComponentManager.ResizePolicy.none(),
            null,
            /* relatesToPrecedingText = */ true,
            /* showAbove = */ false,
            /* showWhenFolded = */ false,
            /* fullWidth = */ true,
            /* priority = */ 0,
            document.getLineEndOffset(block.line - 1),
        )

        // The content takes the editor's background.
        val content = block.content().also { it.background = editor.backgroundColor }
        return EditorEmbeddedComponentManager.getInstance()
            .addComponent(editor, DetachedFromEditor(content), properties)
    }

    /**
     * Shields content rendered inside an editor from the editor's data.
     *
     * The editor, its caret and the delete, copy, cut and paste providers are
     * reported as absent for the embedded content, so actions invoked from it
     * do not act on the surrounding editor.
     */
    private class DetachedFromEditor(content: JComponent) : JPanel(BorderLayout()), UiDataProvider {
        init {
            isOpaque = false
            add(content, BorderLayout.CENTER)
        }

        override fun uiDataSnapshot(sink: DataSink) {
            sink.setNull(CommonDataKeys.EDITOR)
            sink.setNull(CommonDataKeys.CARET)
            sink.setNull(PlatformDataKeys.DELETE_ELEMENT_PROVIDER)
            sink.setNull(PlatformDataKeys.COPY_PROVIDER)
            sink.setNull(PlatformDataKeys.CUT_PROVIDER)
            sink.setNull(PlatformDataKeys.PASTE_PROVIDER)
        }
    }

    /**
     * Content is not part of the identity, so a block whose content changes but keeps its key and
     * line is not remounted.
     */
    private data class BlockId(val key: String, val line: Int)
}
