package com.welterex.neo.frontend.worktree.presentation

import java.nio.file.Path

/**
 * One row of the panel: a worktree as the tree needs to draw it, and nothing of git's internals.
 */
data class WorktreeRowUiState(
    val path: Path,
    val name: String,
    val head: String,
    val selected: Boolean,
)
