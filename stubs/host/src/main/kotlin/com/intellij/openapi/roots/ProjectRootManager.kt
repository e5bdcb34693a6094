// Stand-in for the IDE platform's project roots: the project folder is the one content root.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope

class ProjectFileIndex internal constructor(private val project: Project) {
    /** Calls [iterator] with each file of the content until it returns false. */
    fun iterateContent(iterator: (VirtualFile) -> Boolean): Boolean {
        for (path in GlobalSearchScope.projectScope(project).files()) {
            val file = LocalFileSystem.getInstance().findFileByNioFile(path) ?: continue
            if (!iterator(file)) return false
        }
        return true
    }
}

class ProjectRootManager private constructor(private val project: Project) {
    val contentRoots: Array<VirtualFile>
        get() = listOfNotNull(project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }).toTypedArray()

    val fileIndex: ProjectFileIndex get() = ProjectFileIndex(project)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ProjectRootManager = ProjectRootManager(project)
    }
}
