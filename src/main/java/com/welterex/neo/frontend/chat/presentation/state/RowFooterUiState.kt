/*
 * A chat row's footer is absent, reserved, or shows a timestamp with optional usage.
 */
package com.welterex.neo.frontend.chat.presentation.state

sealed interface RowFooterUiState {

    data object None : RowFooterUiState

    data object Reserved : RowFooterUiState

    data class Actions(

        val timestamp: String,
        val usage: TurnUsageUiState?,
    ) : RowFooterUiState
}
