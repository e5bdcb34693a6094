// Stand-in for the IDE platform's project view: remembers the file last selected in it (the host shows no tree).
package com.intellij.ide.projectView

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
class ProjectView {
    @Volatile
    var selectedFile: VirtualFile? = null
        private set

    @Suppress("UNUSED_PARAMETER")
    fun select(element: Any?, file: VirtualFile, requestFocus: Boolean) {
        selectedFile = file
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ProjectView = project.service()
    }
}
