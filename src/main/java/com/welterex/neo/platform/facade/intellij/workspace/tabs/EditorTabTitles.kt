/*
 * Provides titles for tabs that show an EditorTabFile. Other files and empty titles give null,
 * which leaves the title to the platform.
 */
package com.welterex.neo.platform.facade.intellij.workspace.tabs

import com.intellij.openapi.fileEditor.impl.EditorTabTitleProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Supplies tab titles for [EditorTabFile] instances; an empty title yields null.
 */
internal class EditorTabTitles : EditorTabTitleProvider {
    override fun getEditorTabTitle(project: Project, file: VirtualFile): String? =
        (file as? EditorTabFile)?.title?.takeIf { it.isNotEmpty() }
}
