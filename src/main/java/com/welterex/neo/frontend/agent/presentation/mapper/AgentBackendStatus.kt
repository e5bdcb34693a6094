/*
 * Turns a backend's connection state, readiness, selection and install flag into one UI status,
 * where the first matching case wins.
 */
package com.welterex.neo.frontend.agent.presentation.mapper

import com.welterex.neo.frontend.agent.presentation.state.BackendStatusUiState
import com.welterex.neo.plugin.backend.registry.BackendInstanceState
import com.welterex.neo.plugin.backend.registry.BackendReadiness

internal fun agentBackendStatus(
    readiness: BackendReadiness?,
    connection: BackendInstanceState,
    selected: Boolean,
    installed: Boolean = false,
    showTransientFailure: Boolean = true
): BackendStatusUiState = when {
    // Connecting and Failed show only when showTransientFailure is true, and otherwise fall
    // through. For example, a failed but installed backend with the flag off shows Ready.
    connection is BackendInstanceState.Connecting && showTransientFailure -> BackendStatusUiState.Connecting
    connection is BackendInstanceState.Failed && showTransientFailure -> BackendStatusUiState.Failed(connection.failure.detail)
    connection is BackendInstanceState.Connected && selected -> BackendStatusUiState.InUse
    connection is BackendInstanceState.Connected -> BackendStatusUiState.Connected
    readiness == BackendReadiness.DOWNLOAD_REQUIRED -> BackendStatusUiState.NotInstalled
    installed -> BackendStatusUiState.Ready
    else -> BackendStatusUiState.Disconnected
}
