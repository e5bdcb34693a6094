/*
 * Describes what a new worktree should check out and where; every variant carries its target
 * directory through the shared interface property.
 */
package com.welterex.neo.platform.facade.git

import java.nio.file.Path

/**
 * A request to check out a fresh worktree.
 *
 * - [NewBranch] creates [branch] off [startRef].
 * - [ExistingBranch] checks out an already-present [branch].
 */
sealed interface WorktreeRequest {
    /**
     * Location where the worktree is checked out, present on every variant.
     */
    val directory: Path

    data class NewBranch(
        val branch: String,
        val startRef: String,
        override val directory: Path,
    ) : WorktreeRequest

    data class ExistingBranch(
        val branch: String,
        override val directory: Path,
    ) : WorktreeRequest
}
