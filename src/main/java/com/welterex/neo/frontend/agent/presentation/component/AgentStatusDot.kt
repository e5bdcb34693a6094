/*
 * Converts the agent screen's backend status into the shared prompt status, then turns that status
 * into a localized label. The two functions are meant to be chained: dotStatus first, then
 * description, so one value drives both the dot and its text.
 */
package com.welterex.neo.frontend.agent.presentation.component

import com.welterex.neo.frontend.agent.presentation.state.BackendStatusUiState
import com.welterex.neo.ui.foundation.prompt.PromptBackendStatus
import com.welterex.neo.ui.foundation.text.UiText

internal fun BackendStatusUiState.dotStatus(): PromptBackendStatus = when (this) {
    BackendStatusUiState.InUse -> PromptBackendStatus.InUse
    BackendStatusUiState.Connected -> PromptBackendStatus.Connected
    BackendStatusUiState.Ready -> PromptBackendStatus.Ready
    BackendStatusUiState.NotInstalled -> PromptBackendStatus.NotInstalled
    BackendStatusUiState.Connecting -> PromptBackendStatus.Connecting
    is BackendStatusUiState.Failed -> PromptBackendStatus.Failed(reason)
    BackendStatusUiState.Disconnected -> PromptBackendStatus.Disconnected
}

internal fun PromptBackendStatus.description(): UiText = when (this) {
    PromptBackendStatus.InUse -> UiText.Resource("agents.status.inUse")
    PromptBackendStatus.Connected -> UiText.Resource("agents.status.connected")
    PromptBackendStatus.Ready -> UiText.Resource("agents.status.ready")
    PromptBackendStatus.Connecting -> UiText.Resource("agents.status.connecting")
    PromptBackendStatus.NotInstalled -> UiText.Resource("agents.status.notInstalled")
    PromptBackendStatus.Disconnected -> UiText.Resource("agents.status.disconnected")
    is PromptBackendStatus.Failed -> UiText.Resource("agents.status.failed")
}
