/*
 * Models an exchange's output as pending, Markdown text with an optional truncation file, or
 * failed with an optional reason.
 */
package com.welterex.neo.frontend.chat.presentation.state

sealed interface ExchangeOutputUiState {
    data object Pending : ExchangeOutputUiState
    data class Markdown(
        val text: String,
        val truncatedToFile: String? = null,
    ) : ExchangeOutputUiState
    data class Failed(val reason: String?) : ExchangeOutputUiState
}
