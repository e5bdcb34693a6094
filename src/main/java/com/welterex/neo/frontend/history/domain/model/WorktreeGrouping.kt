/*
 * Turns a repository root, its worktrees and the chat directories into History groups. Known
 * directories come first, then any others. Only the known directories allow a new chat.
 */
package com.welterex.neo.frontend.history.domain.model

import com.welterex.neo.platform.facade.git.Worktree
import com.welterex.neo.platform.facade.git.WorktreeHead

import java.nio.file.Path

/**
 * Groups chats by git worktree: the root directory and each known worktree become history groups
 * (a worktree's head as the header detail), followed by any other given directories.
 */
class WorktreeGrouping(
    private val root: Path?,
    private val worktrees: List<Worktree>,
) : HistoryGrouping {
    /** Lists the root, every worktree and then [cwds], each once; only the root and known
     * worktrees can start a new chat. */
    override fun groups(cwds: List<Path>): List<HistoryGroup> {
        // Looks up a worktree by directory, for both the head label and the canStartChat check.
        val byPath = worktrees.associateBy { it.path }
        // The root comes before the worktrees, and a null root is left out.
        val known = listOfNotNull(root) + worktrees.map { it.path }
        // distinct keeps the first occurrence. For example, with root /r and cwds [/w, /r], where
        // /w is a worktree, the result is [/r, /w], not a second /r.
        return (known + cwds).distinct().map { cwd ->
            WorktreeGroup(
                cwd = cwd,
                detail = byPath[cwd]?.head?.let(::headLabel),
                canStartChat = cwd == root || cwd in byPath,
            )
        }
    }

    /**
     * A branch shows its name; a detached head shows a fixed label.
     */
    private fun headLabel(head: WorktreeHead): String = when (head) {
        is WorktreeHead.Branch -> head.name
        WorktreeHead.Detached -> DETACHED_LABEL
    }

    private companion object {
        /**
         * The detail text shown for a worktree whose head is detached.
         */
        const val DETACHED_LABEL = "detached"
    }
}
