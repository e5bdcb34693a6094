/*
 * Gives tabIcon to every EditorTabFile and returns null for all other files, leaving them to other
 * icon providers.
 */
package com.welterex.neo.platform.facade.intellij.workspace.tabs

import com.intellij.ide.FileIconProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import javax.swing.Icon

/**
 * The tab's glyph, given to every [EditorTabFile].
 */
internal class EditorTabIcons : FileIconProvider {
    override fun getIcon(file: VirtualFile, flags: Int, project: Project?): Icon? =
        if (file is EditorTabFile) tabIcon else null
}
