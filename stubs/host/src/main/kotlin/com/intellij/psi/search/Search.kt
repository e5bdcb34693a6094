// Stand-ins for the IDE platform's search scopes and file-name index: the host has no index, so file names are
// found by walking the project folder (hidden folders left out) on each query.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isHidden
import kotlin.streams.asSequence

open class GlobalSearchScope internal constructor(val roots: List<Path>) {
    /** The regular files under the roots. */
    internal fun files(): Sequence<Path> = roots.asSequence().filter(Files::isDirectory).flatMap { root ->
        val found = mutableListOf<Path>()
        Files.walkFileTree(root, object : java.nio.file.SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: java.nio.file.attribute.BasicFileAttributes) =
                if (dir != root && (dir.fileName.toString().startsWith(".") || runCatching { dir.isHidden() }.getOrDefault(false))) {
                    java.nio.file.FileVisitResult.SKIP_SUBTREE
                } else {
                    java.nio.file.FileVisitResult.CONTINUE
                }

            override fun visitFile(file: Path, attrs: java.nio.file.attribute.BasicFileAttributes): java.nio.file.FileVisitResult {
                if (attrs.isRegularFile) found.add(file)
                return java.nio.file.FileVisitResult.CONTINUE
            }
        })
        found.asSequence()
    }

    companion object {
        @JvmStatic
        fun projectScope(project: Project): GlobalSearchScope = GlobalSearchScope(listOfNotNull(project.basePath?.let(Path::of)))
    }
}

object ProjectScope {
    @JvmStatic
    fun getContentScope(project: Project): GlobalSearchScope = GlobalSearchScope.projectScope(project)
}

object FilenameIndex {
    /** Calls [processor] with each distinct file name until it returns false. */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun processAllFileNames(processor: (String) -> Boolean, scope: GlobalSearchScope, filter: Any?): Boolean {
        val seen = HashSet<String>()
        for (file in scope.files()) {
            val name = file.fileName.toString()
            if (seen.add(name) && !processor(name)) return false
        }
        return true
    }

    @JvmStatic
    fun getVirtualFilesByName(name: String, scope: GlobalSearchScope): Collection<VirtualFile> =
        scope.files().filter { it.fileName.toString() == name }.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) }.toList()
}
