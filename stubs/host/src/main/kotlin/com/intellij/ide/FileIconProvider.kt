// Stand-in for the IDE platform's file icon providers, asked for a file's icon in turn.
package com.intellij.ide

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

interface FileIconProvider {
    fun getIcon(file: VirtualFile, flags: Int, project: Project?): Icon?

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<FileIconProvider>("com.intellij.fileIconProvider")
    }
}
