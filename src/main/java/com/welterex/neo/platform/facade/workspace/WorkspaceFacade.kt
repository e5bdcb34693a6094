/*
 * Read and navigation surface over one open workspace. Callers query its directory, name, focused
 * file and selection and opened files, stream keyword search matches as a Flow, and read typed
 * attributes. They can also ask the platform to open, reveal or refresh paths, or to show file
 * dialogs. Several results are nullable, so callers must handle getting no value back.
 */
package com.welterex.neo.platform.facade.workspace

import com.welterex.neo.platform.facade.files.EditorPosition
import com.welterex.neo.platform.facade.files.EditorSelection

import java.nio.file.Path

import kotlinx.coroutines.flow.Flow

interface WorkspaceFacade {

    val workingDirectory: Path

    val name: String

    fun focusedFile(): Path?

    fun focusedSelection(): EditorSelection?

    fun openedFiles(): List<Path>

    /** Keyword search over project files, streaming matches. */
    fun search(query: String): Flow<Path>

    /**
     * Whether [search]'s backing index is ready.
     */
    val searchReady: Flow<Boolean>

    /** Project signals, each a [WorkspaceAttribute]. */
    fun attributes(): WorkspaceAttributes

    /** Classify a path. */
    fun pathKind(path: Path): PathKind?

    fun openInEditor(path: Path, position: EditorPosition? = null)

    /** Reveal a plugin-produced artifact in the file manager. */
    fun reveal(path: Path)

    /**
     * Ask the platform to refresh its file entry for [path].
     */
    fun refreshPath(path: Path)

    /**
     * Nullable result: callers must handle getting no path back from the save dialog.
     */
    fun saveFileDialog(title: String, description: String, extension: String, defaultFileName: String): Path?

    fun openFileDialog(
        title: String,
        description: String,
        canChooseFiles: Boolean,
        canChooseDirectories: Boolean,
        extension: String? = null,
    ): Path?
}
