/*
 * Turns each set of places into a binding list that starts with the manager's tool window binding,
 * followed by the places' own bindings.
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import kotlinx.coroutines.flow.FlowCollector

class ChatPlaceManagerBindingsCollector(
    private val downstream: FlowCollector<List<ChatRuntimeBinding>>,
    private val chatPlaceManager: ChatPlaceManager,
) : FlowCollector<Set<ChatPlace>> {
    override suspend fun emit(value: Set<ChatPlace>) {
        downstream.emit(
            listOf(chatPlaceManager.toolWindowBinding) + value
                .map { place -> place.runtimeBinding }
                .filterNot { binding -> binding === chatPlaceManager.toolWindowBinding },
        )
    }
}
