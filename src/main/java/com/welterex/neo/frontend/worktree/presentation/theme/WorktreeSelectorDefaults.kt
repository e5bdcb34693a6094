/*
 * Holds one opacity factor, 0.6 of full, for branch styling in the worktree selector.
 */
package com.welterex.neo.frontend.worktree.presentation.theme

object WorktreeSelectorDefaults {
    const val BRANCH_ALPHA = 0.6f
}
