/*
 * Turns tool-call states into rows: either one tool keyed by its call id, or an exploration
 * section with its own key, title and icon over several tools.
 */
package com.welterex.neo.frontend.chat.presentation.state

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

sealed interface ToolRunItemUiState {
    val key: String
    val tools: ImmutableList<ToolCallUiState>

    /**
     * True when any tool is AWAITING_CONFIRMATION. An empty list or null statuses give false.
     */
    val hasPendingPermission: Boolean
        get() = tools.any { it.displayStatus == ToolCallDisplayStatus.AWAITING_CONFIRMATION }

    data class Tool(
        val tool: ToolCallUiState,
    ) : ToolRunItemUiState {
        override val key: String
            get() = tool.toolCallId
        override val tools: ImmutableList<ToolCallUiState>
            get() = persistentListOf(tool)
    }

    data class ExplorationSection(
        override val key: String,
        override val tools: ImmutableList<ToolCallUiState>,
        val title: ExplorationSectionTitle,
        val iconKind: ExplorationKind,
    ) : ToolRunItemUiState
}
