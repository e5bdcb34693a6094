// Stand-ins for the IDE platform's diff files and their editor: a diff file creates its viewer, and the
// editor area shows it in a tab named by the file.
package com.intellij.diff.editor

import com.intellij.diff.impl.DiffEditorViewer
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent

abstract class DiffViewerVirtualFile(name: String) : LightVirtualFile(name) {
    abstract fun createViewer(project: Project): DiffEditorViewer
}

interface DiffVirtualFileWithTabName {
    fun getEditorTabName(project: Project, editors: List<FileEditor>): String?
}

class DiffEditorViewerFileEditor(private val file: VirtualFile, val editorViewer: DiffEditorViewer) : UserDataHolderBase(), FileEditor {
    override fun getComponent(): JComponent = editorViewer.component
    override fun getPreferredFocusedComponent(): JComponent? = null
    override fun getName(): String = "Diff"
    override fun getFile(): VirtualFile = file
    override fun setState(state: FileEditorState) = Unit
    override fun isModified(): Boolean = false
    override fun isValid(): Boolean = true
    override fun addPropertyChangeListener(listener: PropertyChangeListener) = Unit
    override fun removePropertyChangeListener(listener: PropertyChangeListener) = Unit
    /**
     * Does nothing in this stub, while the platform's editor also disposes its viewer.
     */
    override fun dispose() = Unit
}

class DiffEditorTabFilesManager private constructor(private val project: Project) {
    fun showDiffFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> =
        FileEditorManager.getInstance(project).openFile(file, focusEditor)

    companion object {
        // Each call builds a new manager, unlike the platform, where it is a project service;
        // showDiffFile here only opens the file in the editor area.
        @JvmStatic
        fun getInstance(project: Project): DiffEditorTabFilesManager = DiffEditorTabFilesManager(project)
    }
}
