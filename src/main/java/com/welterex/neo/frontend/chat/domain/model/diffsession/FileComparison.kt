/*
 * Holds one file's path with its text before and after a change.
 */
package com.welterex.neo.frontend.chat.domain.model.diffsession

import java.nio.file.Path

data class FileComparison(
    val path: Path,
    val before: String,
    val after: String,
)
