/*
 * Adapts a flow of place lists into a flow of place sets by passing each upstream list through
 * ChatPlaceManagerAsSetCollector.
 */
package com.welterex.neo.frontend.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatPlaceManagerAsSetFlow(
    private val source: Flow<List<ChatPlace>>,
) : Flow<Set<ChatPlace>> {
    override suspend fun collect(collector: FlowCollector<Set<ChatPlace>>) {
        source.collect(ChatPlaceManagerAsSetCollector(collector))
    }
}
