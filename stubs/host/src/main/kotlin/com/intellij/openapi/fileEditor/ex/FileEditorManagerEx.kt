// Stand-in for the IDE platform's FileEditorManagerEx: the project's editor area with its windows (one here).
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class FileEditorManagerEx(project: Project) : FileEditorManager(project) {
    private val window = editorWindow()

    /**
     * Always one window here; the platform returns one per split of the editor area.
     */
    val windows: Array<EditorWindow> get() = arrayOf(window)

    var currentWindow: EditorWindow? = window
        private set

    fun setCurrentWindow(window: EditorWindow?) {
        currentWindow = window
    }

    companion object {
        @JvmStatic
        fun getInstanceEx(project: Project): FileEditorManagerEx = project.service()
    }
}
