/*
 * Maps a flow of place sets to lists of runtime bindings, handing each upstream emission to
 * ChatPlaceManagerBindingsCollector.
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatPlaceManagerBindingsFlow(
    private val source: Flow<Set<ChatPlace>>,
    private val chatPlaceManager: ChatPlaceManager,
) : Flow<List<ChatRuntimeBinding>> {
    override suspend fun collect(collector: FlowCollector<List<ChatRuntimeBinding>>) {
        // Every collect call starts a fresh upstream collection through a new collector that
        // shares the same manager.
        source.collect(ChatPlaceManagerBindingsCollector(collector, chatPlaceManager))
    }
}
