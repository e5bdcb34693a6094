/*
 * Reports whether the chat prompt is in the Held phase, checking again on every chat state the
 * upstream emits.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.state.ChatUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PromptHeldFlow(
    private val upstream: Flow<ChatUiState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PromptHeldFlowCollector(downstream = collector))
    }
}
