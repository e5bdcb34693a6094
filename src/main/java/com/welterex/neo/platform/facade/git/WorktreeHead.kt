/*
 * Models HEAD as a branch carrying its name, or the single Detached value.
 */
package com.welterex.neo.platform.facade.git

/** The shape of a checked-out worktree's `HEAD`. */
sealed interface WorktreeHead {
    data class Branch(val name: String) : WorktreeHead

    data object Detached : WorktreeHead
}
