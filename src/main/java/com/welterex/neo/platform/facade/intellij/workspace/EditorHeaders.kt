/*
 * Puts a header component above every text editor in the project, both for editors already open
 * when add runs and for ones opened later through a message bus listener. Both paths share one map
 * per add call, which keeps an editor from getting two headers and keeps each component for
 * toggling and removal. The visible flow sets the visibility of every header. When the scope's job
 * completes, the bus connection is dropped and the collecting coroutine's finally block removes
 * all headers.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Dimension
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps a component pinned above each opened text editor.
 */
class EditorHeaders(private val project: Project, private val scope: CoroutineScope) {
    fun add(visible: StateFlow<Boolean>, content: () -> JComponent) {
        val headers = mutableMapOf<FileEditor, JComponent>()
        val connection = project.messageBus.connect()
        connection.subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                    for (editor in source.getEditors(file)) {
                        addAttach(headers, content, visible, source, editor)
                    }
                }

                // Entries whose editor is no longer valid are dropped, so the map does not keep
                // disposed editors.
                override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
                    // Forget headers of editors that have been disposed.
                    headers.keys.removeAll { !it.isValid }
                }
            },
        )
        // Disconnecting when the job completes stops fileOpened from attaching headers after the
        // scope has ended.
        scope.coroutineContext.job.invokeOnCompletion { connection.disconnect() }

        scope.launch(Dispatchers.EDT) {
            val manager = FileEditorManager.getInstance(project)
            try {
                for (editor in manager.allEditors) {
                    addAttach(headers, content, visible, manager, editor)
                }
                // Collecting a StateFlow never returns normally, so the finally block below runs
                // only when this coroutine is cancelled along with the scope.
                visible.collect { isVisible ->
                    for (component in headers.values) component.isVisible = isVisible
                }
            } finally {
                for ((editor, component) in headers) manager.removeTopComponent(editor, component)
                headers.clear()
            }
        }
    }

    private fun addAttach(headers: MutableMap<FileEditor, JComponent>, content: () -> JComponent, visible: StateFlow<Boolean>, manager: FileEditorManager, editor: FileEditor) {
        // The map check means an editor seen both in allEditors and in a fileOpened event gets
        // only one header.
        if (editor is TextEditor && editor !in headers) {
            val component = content()
            component.minimumSize = Dimension(0, 0)
            // A new header starts with the flow's current value, so it matches the headers already
            // attached.
            component.isVisible = visible.value
            manager.addTopComponent(editor, component)
            headers[editor] = component
        }
    }
}
