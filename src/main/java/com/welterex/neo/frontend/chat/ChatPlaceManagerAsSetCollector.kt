/*
 * Forwards each emitted list as a set, dropping duplicate places but keeping first-seen order.
 */
package com.welterex.neo.frontend.chat

import kotlinx.coroutines.flow.FlowCollector

class ChatPlaceManagerAsSetCollector(
    private val downstream: FlowCollector<Set<ChatPlace>>,
) : FlowCollector<List<ChatPlace>> {
    override suspend fun emit(value: List<ChatPlace>) {
        downstream.emit(value.toSet())
    }
}
