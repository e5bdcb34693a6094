/*
 * Emits true whenever a chat state's queue has items and false when it is empty, once for each
 * incoming state.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.state.ChatUiState
import kotlinx.coroutines.flow.FlowCollector

internal class QueueNotEmptyFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<ChatUiState> {
    override suspend fun emit(value: ChatUiState) {
        downstream.emit(value.queue.items.isNotEmpty())
    }
}
