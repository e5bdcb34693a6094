/*
 * Turns a flow of chat projections into a flow of managed sessions that holds null until the chat
 * has started.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.presentation.runtime.ChatProjection
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StartedChatFlow(
    private val upstream: Flow<ChatProjection>,
    private val runtime: ChatRuntime,
) : Flow<ManagedChatSession?> {

    override suspend fun collect(collector: FlowCollector<ManagedChatSession?>) {
        // Each collect call subscribes to the upstream again, with its own StartedChatCollector
        // wrapping that caller's collector.
        upstream.collect(StartedChatCollector(collector, runtime))
    }
}
