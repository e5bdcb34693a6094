package com.welterex.neo.platform.facade.files

import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/** Workspace file access: document stats, range reads, range writes, deletes
 * and change events.
 */
public interface WorkspaceFiles {
    /** Length + line count of a document, or `null` when unavailable. */
    public fun stats(path: Path): FileStats?

    /** Text of [range] in a document, or `null` when unavailable. */
    public fun readRange(path: Path, range: TextRange): String?

    /** Apply [edits] to [path] as one batch. */
    public fun replaceRanges(path: Path, edits: List<TextEdit>)

    /** Delete the file. */
    public fun delete(path: Path)

    /** Emits the path of each changed document. */
    public val changes: Flow<Path>
}
