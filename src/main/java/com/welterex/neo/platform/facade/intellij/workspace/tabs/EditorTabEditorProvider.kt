/*
 * Tells the IDE how to open an EditorTabFile. accept admits only those files, and createEditor
 * builds an EditorTabEditor over the project's WorkspaceBootstrap tabs. The editor is returned
 * empty, and its show is left to the bootstrap's start callback. The file also holds the shared
 * tabIcon.
 */
package com.welterex.neo.platform.facade.intellij.workspace.tabs

import com.welterex.neo.platform.facade.intellij.workspace.WorkspaceBootstrap
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.vfs.VirtualFile

import javax.swing.Icon

/**
 * Opens a dedicated editor for an [EditorTabFile]. HIDE_OTHER_EDITORS keeps any other editor from
 * opening alongside it.
 */
internal class EditorTabEditorProvider : FileEditorProvider, DumbAware {

    override fun accept(project: Project, file: VirtualFile): Boolean = file is EditorTabFile

    /**
     * accept only checks the file's type, so it needs no read action.
     */
    override fun acceptRequiresReadAction(): Boolean = false

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        val bootstrap = project.service<WorkspaceBootstrap>()
        // The cast holds because the platform calls createEditor only for files that accept
        // admitted.
        val editor = EditorTabEditor(bootstrap.editorTabs, file as EditorTabFile)
        // The view is bound once the workspace has started.
        bootstrap.whenStarted(editor::show)
        return editor
    }

    override fun getEditorTypeId(): String = "neo-editor-tab"

    override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_OTHER_EDITORS
}

/**
 * The icon is loaded once, through the class loader of EditorTabIcons, and reused for every tab.
 */
internal val tabIcon: Icon = IconLoader.getIcon("/icons/editorTab.svg", EditorTabIcons::class.java.classLoader)
