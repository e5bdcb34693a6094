/*
 * Compares each chat state's prompt phase with Held and forwards the result, waiting on the
 * downstream collector; every phase other than Held yields false.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.state.ChatUiState
import com.welterex.neo.frontend.chat.presentation.state.PromptPhase
import kotlinx.coroutines.flow.FlowCollector

internal class PromptHeldFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<ChatUiState> {
    override suspend fun emit(value: ChatUiState) {
        downstream.emit(value.prompt.phase == PromptPhase.Held)
    }
}
