package com.welterex.neo.platform.facade.files

import java.nio.file.Path

/**
 * A snapshot of the editor caret or selection: the file [path] and the
 * [start] and [end] positions.
 */
public data class EditorSelection(
    val path: Path,
    val start: EditorPosition,
    val end: EditorPosition,
)
