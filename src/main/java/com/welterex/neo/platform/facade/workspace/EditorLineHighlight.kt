/*
 * Marks a range of lines in one file for highlighting.
 */
package com.welterex.neo.platform.facade.workspace

import java.nio.file.Path

class EditorLineHighlight(
    val path: Path,
    val lines: IntRange,
)
