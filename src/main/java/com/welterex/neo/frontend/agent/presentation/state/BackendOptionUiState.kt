package com.welterex.neo.frontend.agent.presentation.state

/**
 * A backend offered in the selector, with its current status.
 */
data class BackendOptionUiState(
    val id: String,
    val label: String,
    val status: BackendStatusUiState,
    val inSelector: Boolean = true,
    val configured: Boolean = true,
    val details: AgentDetailsUiState = AgentDetailsUiState.Manual,
)
