/*
 * String tags that name worktree UI elements so tests can locate them. Each value is distinct and
 * written in kebab case.
 */
package com.welterex.neo.frontend.worktree.presentation.ui

object WorktreeTestTags {
    const val SELECTOR = "worktree-selector"
    const val ADD = "worktree-add"
    const val CREATE = "worktree-create"
    const val ERROR = "worktree-error"
    const val BRANCH = "worktree-branch"
    const val START_REF = "worktree-start-ref"
}
