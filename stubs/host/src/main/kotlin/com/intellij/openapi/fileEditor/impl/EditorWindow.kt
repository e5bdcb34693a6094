// Stand-ins for the IDE platform's editor window (a group of editor tabs: the host has one) and the provider of
// editor tab titles.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class EditorWindow internal constructor(private val manager: FileEditorManager) {
    val selectedFile: VirtualFile? get() = manager.selectedFiles.firstOrNull()

    fun isFileOpen(file: VirtualFile): Boolean = manager.isFileOpen(file)
}

interface EditorTabTitleProvider {
    fun getEditorTabTitle(project: Project, file: VirtualFile): String?

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<EditorTabTitleProvider>("com.intellij.editorTabTitleProvider")
    }
}
