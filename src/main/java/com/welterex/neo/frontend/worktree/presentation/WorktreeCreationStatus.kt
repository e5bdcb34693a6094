package com.welterex.neo.frontend.worktree.presentation

import com.welterex.neo.ui.foundation.text.UiText

/**
 * Whether the dialog is waiting on `git`, and how its last attempt ended.
 */
sealed interface WorktreeCreationStatus {

    /** Nothing has been attempted yet. */
    data object Idle : WorktreeCreationStatus

    /** `git worktree add` is running. */
    data object Creating : WorktreeCreationStatus

    /** Validation rejected the form before git was ever asked. */
    data class Invalid(val message: UiText) : WorktreeCreationStatus

    /**
     * `git` was asked and said no. Its [output] is carried verbatim.
     */
    data class Failed(val output: String) : WorktreeCreationStatus
}
