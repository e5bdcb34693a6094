package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.frontend.chat.application.retry.TurnErrorStatus

/** Status of the current turn. */
sealed interface TurnStatusUiState {
    /** The agent is working, doing [activity]. */
    data class Working(
        val activity: AgentActivity,
    ) : TurnStatusUiState

    /** The turn failed with [status]. */
    data class Error(
        val status: TurnErrorStatus,
    ) : TurnStatusUiState

    /** The session failed for the given [reason]. */
    data class SessionFailed(
        val reason: String,
    ) : TurnStatusUiState
}
