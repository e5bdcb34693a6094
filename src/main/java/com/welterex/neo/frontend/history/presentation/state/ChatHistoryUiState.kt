/*
 * Top-level state for the chat history screen: an optional ungrouped bucket, ordered groups,
 * refresh and error flags, the set of open chat ids and the search query.
 */
package com.welterex.neo.frontend.history.presentation.state

import com.welterex.neo.ui.foundation.text.UiText

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentSetOf

/**
 * Every field has a default, so ChatHistoryUiState() is the blank state, with no groups, nothing
 * open, not refreshing and no error.
 */
data class ChatHistoryUiState(
    val ungrouped: ChatHistoryGroupUiState? = null,
    val groups: ImmutableList<ChatHistoryGroupUiState> = persistentListOf(),
    val isRefreshing: Boolean = false,
    val openChatIds: ImmutableSet<String> = persistentSetOf(),
    val error: UiText? = null,
    val query: String = "",
)
