/*
 * Builds the chat history UI state from five inputs, two of which arrive as pairs. It splits the
 * rows-and-open pair and the refreshing-and-error pair, then passes every value to
 * chatHistoryUiState.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import com.welterex.neo.frontend.history.domain.model.HistoryGrouping
import com.welterex.neo.frontend.history.presentation.mapper.ChatHistoryRow
import com.welterex.neo.frontend.history.presentation.mapper.chatHistoryUiState
import com.welterex.neo.frontend.history.presentation.state.ChatHistoryUiState
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.ui.foundation.text.UiText

import java.nio.file.Path

/**
 * Builds the immutable UI state from current history inputs.
 */
internal object ChatHistoryStateBuilder : suspend (Pair<List<ChatHistoryRow>, Set<ChatId>>, Pair<Boolean, UiText?>, HistoryGrouping, Set<Path>, String) -> ChatHistoryUiState {

    override suspend fun invoke(
        rowsAndOpen: Pair<List<ChatHistoryRow>, Set<ChatId>>,
        refreshAndError: Pair<Boolean, UiText?>,
        grouping: HistoryGrouping,
        collapsed: Set<Path>,
        query: String,
    ): ChatHistoryUiState {
        val (rows, open) = rowsAndOpen
        val (refreshing, error) = refreshAndError
        // The call's argument order differs from this function's parameter order: refreshing and
        // error go between rows and open.
        return chatHistoryUiState(rows, refreshing, error, open, grouping, collapsed, query)
    }
}
