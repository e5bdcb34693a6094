/*
 * Declares suspending git worktree operations; creation takes a WorktreeRequest and returns
 * success or failure as a WorktreeCreation value.
 */
package com.welterex.neo.platform.facade.git

/**
 * Owns the lifecycle of isolated git worktrees inside a repository.
 *
 * [list] returns the registered worktrees, [branches] the branch names, and
 * [create] checks out a new worktree.
 */
interface Worktrees {
    suspend fun list(): List<Worktree>

    suspend fun branches(): List<String>

    suspend fun create(request: WorktreeRequest): WorktreeCreation
}
