package com.welterex.neo.frontend.chat.presentation.state

import kotlinx.collections.immutable.ImmutableList

/**
 * A single orchestrated workflow phase: its status, optional progress, and the nested
 * stages (subagents) it assigned.
 *
 * @param name human label; may be null.
 * @param progress phase progress; may be null.
 * @param stages nested subagents assigned to this phase; reuses [BackgroundItemUiState.Subagent].
 */
data class WorkflowPhaseUiState(
    val name: String?,
    val status: WorkflowPhaseStatus,
    val progress: WorkflowPhaseProgress?,
    val stages: ImmutableList<BackgroundItemUiState.Subagent>,
)
