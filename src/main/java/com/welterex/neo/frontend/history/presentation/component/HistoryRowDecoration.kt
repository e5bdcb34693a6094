package com.welterex.neo.frontend.history.presentation.component

import androidx.compose.ui.Modifier
import com.welterex.neo.frontend.history.presentation.state.ChatHistoryGroupUiState
import com.welterex.neo.frontend.history.presentation.state.ChatHistoryItemUiState

/**
 * Pluggable per-row decoration the surrounding screen can supply.
 */
interface HistoryRowDecoration {
    /** Decoration applied to a group row. */
    fun Modifier.decorateGroup(group: ChatHistoryGroupUiState): Modifier

    /** Decoration applied to a chat card within a group. */
    fun Modifier.decorateChat(
        group: ChatHistoryGroupUiState,
        chat: ChatHistoryItemUiState,
    ): Modifier
}
