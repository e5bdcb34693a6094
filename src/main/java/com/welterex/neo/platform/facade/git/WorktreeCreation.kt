/*
 * Result of a worktree checkout: the new path, or the failure reported instead.
 */
package com.welterex.neo.platform.facade.git

import com.welterex.neo.failure.Failure
import java.nio.file.Path

sealed interface WorktreeCreation {
    data class Created(val path: Path) : WorktreeCreation

    data class Failed(val failure: Failure) : WorktreeCreation
}
