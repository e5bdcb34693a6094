/*
 * Holds an optional error and a history-loading flag, both off by default.
 */
package com.welterex.neo.frontend.chat.presentation.state

data class ChatProcessUiState(
    val error: ErrorUiState? = null,
    val isLoadingHistory: Boolean = false,
)
