/*
 * Holds the background items and looks them up by id. Workflows are checked before subagents, and
 * subagent lookup also reaches the stages nested in workflow phases.
 */
package com.welterex.neo.frontend.chat.presentation.state

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList

data class BackgroundTasksUiState(
    val items: ImmutableList<BackgroundItemUiState> = persistentListOf(),
) {
    /**
     * Computed once per instance from its own items, so each copy recomputes it; as a body
     * property it is left out of equals.
     */
    val running: ImmutableList<BackgroundItemUiState> =
        items.filterNot { it.status.isTerminal }.toImmutableList()

    /**
     * Returns the first match in list order, searching every phase's stages of a workflow; tasks
     * never match.
     */
    fun subagent(id: String): BackgroundItemUiState.Subagent? =
        items.firstNotNullOfOrNull { item ->
            when (item) {
                is BackgroundItemUiState.Subagent -> item.takeIf { it.id == id }
                is BackgroundItemUiState.Workflow ->
                    item.phases.flatMap { it.stages }.firstOrNull { it.id == id }
                is BackgroundItemUiState.Task -> null
            }
        }

    fun workflow(id: String): BackgroundItemUiState.Workflow? =
        items.firstOrNull { it is BackgroundItemUiState.Workflow && it.id == id } as? BackgroundItemUiState.Workflow

    /**
     * If a workflow and a subagent or stage share an id, the workflow is returned.
     */
    fun sheetItem(id: String): BackgroundItemUiState? =
        workflow(id) ?: subagent(id)
}
