/*
 * Keeps an immutable map from normalized document paths to their diff data. Every lookup, insert
 * and removal normalizes the path first, so spellings like a/./b and a/b share one entry.
 */
package com.welterex.neo.frontend.chat.domain.model.diffsession

import java.nio.file.Path

data class DiffSessionUiState(
    val files: Map<Path, DiffSessionUiFile>,
) {
    internal fun diffForPath(path: Path): DiffSessionUiFile? = files[path.normalize()]

    /**
     * Replaces any existing entry for the same normalized path.
     */
    internal fun withDiffForPath(path: Path, file: DiffSessionUiFile): DiffSessionUiState =
        copy(files = files + (path.normalize() to file))

    internal fun withoutPath(path: Path): DiffSessionUiState =
        copy(files = files.filterKeys { it != path.normalize() })

    companion object {
        val Empty = DiffSessionUiState(emptyMap())
    }
}

fun String.uniqueIndexOf(fragment: String): Int? {
    if (fragment.isEmpty()) return null
    val first = indexOf(fragment)
    // Overlapping repeats count as a second match: for "aaa".uniqueIndexOf("aa"), the first match
    // is at 0 and the search from 1 finds 1, so the result is null.
    if (first < 0 || indexOf(fragment, first + 1) >= 0) return null
    return first
}
