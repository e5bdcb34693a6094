/*
 * A closed set of statuses a backend option can show, so a when over it must handle every case.
 * Only Failed carries data, an optional reason that may be null.
 */
package com.welterex.neo.frontend.agent.presentation.state

sealed interface BackendStatusUiState {

    /** The backend currently in use. */
    data object InUse : BackendStatusUiState

    data object Connected : BackendStatusUiState

    /** CLI is installed but not currently connected. */
    data object Ready : BackendStatusUiState

    data object NotInstalled : BackendStatusUiState

    /** A connect is in progress. */
    data object Connecting : BackendStatusUiState

    data class Failed(val reason: String?) : BackendStatusUiState

    data object Disconnected : BackendStatusUiState
}
