/*
 * Describes what the worktree selector shows: whether it is visible, the selected label, its rows
 * and whether selection is still allowed, with hidden as the empty starting value.
 */
package com.welterex.neo.frontend.worktree.presentation

/** Stable UI state for the worktree selector. */
data class WorktreeSelectorUiState(
    val visible: Boolean,
    val selectedLabel: String,
    val rows: List<WorktreeRowUiState>,
    /** Whether a different directory can still be selected. */
    val canSelect: Boolean = true,
) {
    /**
     * hidden leaves canSelect at its default of true; it is simply invisible, with no label and no
     * rows.
     */
    companion object {
        /** State shown before any worktree information is available. */
        val hidden = WorktreeSelectorUiState(
            visible = false,
            selectedLabel = "",
            rows = emptyList(),
        )
    }
}
