package com.welterex.neo.frontend.chat.presentation.state

/** Setup readiness of the backend. */
sealed interface BackendSetupUiState {
    /** No setup is required. */
    data object NotRequired : BackendSetupUiState

    /** Setup is required. */
    data object Required : BackendSetupUiState

    /** Setup is in progress. */
    data object InProgress : BackendSetupUiState
}
