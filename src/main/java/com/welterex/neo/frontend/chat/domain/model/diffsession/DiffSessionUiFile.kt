/*
 * Groups one document's changed ranges and totals their added and removed line counts.
 */
package com.welterex.neo.frontend.chat.domain.model.diffsession

import java.nio.file.Path

data class DiffSessionUiFile(
    val documentPath: Path,
    val ranges: List<DiffSessionUiRange>,
    val created: Boolean = false,
) {
    /**
     * Recomputed on every read, and an empty range list gives 0.
     */
    val addedLines: Int
        get() = ranges.sumOf { it.addedLines }
    val removedLines: Int
        get() = ranges.sumOf { it.removedLines }
}
