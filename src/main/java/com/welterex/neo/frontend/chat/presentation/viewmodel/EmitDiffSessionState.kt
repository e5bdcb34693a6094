/*
 * Forwards a runtime's diff-session state flow into this collector.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionUiState
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime

import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun kotlinx.coroutines.flow.FlowCollector<DiffSessionUiState>.emitDiffSessionState(
    runtime: ChatRuntime?,
    viewModel: ChatViewModel,
) {
    // Emits a single empty state both when there is no runtime and when the diff sessions give no
    // flow for it.
    emitAll(
        if (runtime != null) viewModel.diffSessions.state(runtime) ?: flowOf(DiffSessionUiState.Empty)
        else flowOf(DiffSessionUiState.Empty),
    )
}
