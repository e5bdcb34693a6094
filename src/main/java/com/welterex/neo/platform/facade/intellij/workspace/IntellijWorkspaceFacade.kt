/*
 * Exposes an IntelliJ project as a workspace: editor focus and open files, fuzzy file-name search,
 * path lookup, opening and revealing files, VFS refresh, and file chooser dialogs. Queries that
 * read editor state or show dialogs block the caller with invokeAndWait and pass the result out
 * through a captured local variable. Actions that open, reveal or refresh run fire-and-forget:
 * they resolve the file on a pooled thread, then hop to the EDT with invokeLater. Because the
 * project may be disposed between these hops, disposal and file validity are checked again at each
 * stage.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.files.EditorPosition
import com.welterex.neo.platform.facade.files.EditorSelection
import com.welterex.neo.platform.facade.workspace.PathKind
import com.welterex.neo.platform.facade.workspace.WorkspaceAttributes
import com.welterex.neo.platform.facade.workspace.WorkspaceFacade
import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.psi.codeStyle.NameUtil
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import mu.KLogger
import mu.KotlinLogging

/**
 * [WorkspaceFacade] backed by the IntelliJ VFS, the filename index and [ProjectView]. UI calls are dispatched to the
 * EDT internally.
 */
class IntellijWorkspaceFacade(private val project: Project) : WorkspaceFacade {

    /** `true` while the IDE is not in dumb mode, i.e. the filename index can be queried. */
    override val searchReady: Flow<Boolean> =
        DumbService.getInstance(project).state.map { !it.isDumb }

    /**
     * Throws IllegalStateException through projectDir when the project has no base path or the VFS
     * cannot find it.
     */
    override val workingDirectory: Path
        get() = projectDir(project).toNioPath().toAbsolutePath().normalize()

    override val name: String
        get() = project.name

    override fun focusedFile(): Path? {
        var path: Path? = null
        // Blocks the calling thread until the EDT has run the block. The result leaves the lambda
        // through the captured var.
        application.invokeAndWait {
            val file = FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
            path = file?.toNioPathOrNull()?.normalize()
        }
        return path
    }

    override fun focusedSelection(): EditorSelection? {
        var selection: EditorSelection? = null
        application.invokeAndWait {
            // With no text editor selected, the result stays null.
            val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return@invokeAndWait
            selection = editor.currentSelection()
        }
        return selection
    }

    /**
     * Open files that have no NIO path are skipped rather than failing the whole list.
     */
    override fun openedFiles(): List<Path> {
        val files = mutableListOf<Path>()
        application.invokeAndWait {
            for (file in FileEditorManager.getInstance(project).openFiles) {
                file.toNioPathOrNull()?.normalize()?.let { files.add(it) }
            }
        }
        return files
    }

    /**
     * A cold flow, so the index is queried again on each collection; an empty query emits nothing.
     */
    override fun search(query: String): Flow<Path> = flow {
        if (query.isEmpty()) return@flow
        // The leading wildcard lets the pattern start anywhere in a name, not only at its
        // beginning.
        val matcher = NameUtil.buildMatcher("*$query").build()

        // Matching file names grouped by matching degree, best match first.
        val matches = smartReadAction(project) {
            val scope = GlobalSearchScope.projectScope(project)
            // Keys are matching degrees sorted descending, so a bucket with degree 900 is iterated
            // before one with 300. Names with equal degree share one bucket.
            val buckets = sortedMapOf<Int, MutableList<String>>(compareByDescending { it })
            FilenameIndex.processAllFileNames({ name ->
                if (matcher.matches(name)) buckets.getOrPut(matcher.matchingDegree(name)) { mutableListOf() } += name
                // Returning true tells the index to keep processing further names.
                true
            }, scope, null)
            buckets
        }

        // Several buckets can resolve to the same path, so each path is emitted only once, at its
        // best-ranked position.
        val emitted = mutableSetOf<Path>()
        for ((_, names) in matches) {
            // Each bucket is resolved in its own read action, so emit, which can suspend, runs
            // outside any read lock and results reach the collector bucket by bucket.
            val paths = smartReadAction(project) {
                val scope = GlobalSearchScope.projectScope(project)
                names.flatMap { name ->
                    FilenameIndex.getVirtualFilesByName(name, scope).mapNotNull { it.toNioPathOrNull()?.normalize() }
                }
            }
            for (path in paths) {
                if (emitted.add(path)) emit(path)
            }
        }
    }

    /**
     * A VFS hit is answered from the VirtualFile. Otherwise the disk is checked directly, and any
     * exception from Files is turned into null.
     */
    override fun pathKind(path: Path): PathKind? {
        val file = findFile(path)
        if (file != null) return if (file.isDirectory) PathKind.DIRECTORY else PathKind.FILE
        // Not found in the VFS, but may still exist on disk.
        return runCatching {
            when {
                Files.isDirectory(path) -> PathKind.DIRECTORY
                Files.isRegularFile(path) -> PathKind.FILE
                else -> null
            }
        }.getOrNull()
    }

    override fun attributes(): WorkspaceAttributes = IntellijWorkspaceAttributes.query(project)

    /**
     * Returns at once; the editor opens later on the EDT, or never if the file cannot be resolved.
     */
    override fun openInEditor(path: Path, position: EditorPosition?) {
        resolveFile(path) { file ->
            application.invokeLater {
                // Checked again on the EDT because the project or file can become invalid after
                // resolveFile handed the file over.
                if (project.isDisposed || !file.isValid) return@invokeLater
                if (position == null) FileEditorManager.getInstance(project).openFileUnfocused(file)
                else FileEditorManager.getInstance(project).openTextEditorUnfocused(
                    // EditorPosition is 1-based, OpenFileDescriptor is 0-based
                    OpenFileDescriptor(project, file, position.line - 1, position.column - 1),
                )
            }
        }
    }

    override fun reveal(path: Path) {
        resolveFile(path) { file ->
            application.invokeLater {
                if (!project.isDisposed && file.isValid) {
                    // Selects the file in the project view without requesting focus.
                    ProjectView.getInstance(project).select(file, file, false)
                }
            }
        }
    }

    override fun refreshPath(path: Path) {
        // Find the nearest ancestor that the VFS already tracks and refresh it, reloading its children.
        application.executeOnPooledThread {
            // Skips all work once the project is disposed.
            if (project.isDisposed) return@executeOnPooledThread
            val root = application.runReadAction {
                // Walks upward, for example /a/b/c, then /a/b, then /a, then the root, and stops
                // at the first path the VFS knows; if none is known, nothing is refreshed.
                generateSequence(path) { it.parent }.firstNotNullOfOrNull { findFile(it) }
            } ?: return@executeOnPooledThread
            // Asynchronous, non-recursive refresh that reloads the root's children, so a newly
            // created file under a known directory becomes visible.
            if (!project.isDisposed) VfsUtil.markDirtyAndRefresh(true, false, true, root)
        }
    }

    /**
     * onResolved is called on the pooled thread, not the EDT, so callers must dispatch UI work
     * themselves.
     */
    private fun resolveFile(path: Path, onResolved: (VirtualFile) -> Unit) {
        // Looks the file up off the caller's thread, refreshing it from disk if the VFS does not know it yet.
        application.executeOnPooledThread {
            if (project.isDisposed) return@executeOnPooledThread
            val file = application.runReadAction { findFile(path) }
                ?: LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
                ?: return@executeOnPooledThread
            // onResolved is called only when the project is still open and the file is valid.
            if (!project.isDisposed && file.isValid) onResolved(file)
        }
    }

    override fun saveFileDialog(
        title: String,
        description: String,
        extension: String,
        defaultFileName: String,
    ): Path? {
        var result: Path? = null
        application.invokeAndWait {
            val descriptor = FileSaverDescriptor(title, description, extension)
            val dialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, project)
            // A cancelled dialog yields null; base directory null leaves the starting folder to
            // the dialog.
            result = dialog.save(null, defaultFileName)?.file?.toPath()
        }
        return result
    }

    override fun openFileDialog(
        title: String,
        description: String,
        canChooseFiles: Boolean,
        canChooseDirectories: Boolean,
        extension: String?,
    ): Path? {
        // Throws IllegalArgumentException before any dialog is shown when neither files nor
        // directories may be chosen.
        require(canChooseFiles || canChooseDirectories) { "Nothing to choose" }
        var result: Path? = null
        application.invokeAndWait {
            // The remaining flags turn off choosing archives and multi-selection, so at most one
            // entry is returned.
            val descriptor = FileChooserDescriptor(canChooseFiles, canChooseDirectories, false, false, false, false)
                .withTitle(title)
                .withDescription(description)
                .let { if (extension == null) it else it.withExtensionFilter(extension) }
            val selected = FileChooser.chooseFile(descriptor, project, null)
            // Null on cancel or when the chosen file has no NIO path.
            result = selected?.toNioPathOrNull()
        }
        return result
    }

    /** Valid VFS file for [path], or `null` if it is unknown or cannot be resolved. */
    private fun findFile(path: Path): VirtualFile? =
        try {
            LocalFileSystem.getInstance().findFileByNioFile(path)?.takeIf { it.isValid }
        } catch (e: Throwable) {
            logger.warn(e) { "Cannot resolve path '$path'" }
            null
        }

    /**
     * Throws IllegalStateException where projectDirOrNull gives null.
     */
    private fun projectDir(project: Project): VirtualFile =
        projectDirOrNull(project) ?: error("Cannot resolve project base dir")

    /**
     * Null when the project has no base path or the VFS has no entry for it.
     */
    private fun projectDirOrNull(project: Project): VirtualFile? {
        val basePath = project.basePath ?: return null
        return LocalFileSystem.getInstance().findFileByPath(basePath)
    }

    private companion object {
        /**
         * Used by findFile to log paths that cannot be resolved.
         */
        val logger: KLogger = KotlinLogging.logger {}
    }
}
