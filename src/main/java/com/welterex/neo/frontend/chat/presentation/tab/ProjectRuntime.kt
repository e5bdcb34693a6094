/*
 * Runs inside a flow builder and forwards either a single null or every projected value paired
 * with its runtime.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Projects the chat runtime, if there is one with a projection, into a
 * managed session; emits null otherwise.
 */
private suspend fun FlowCollector<ManagedChatSession?>.projectRuntime(runtime: ChatRuntime?) {
    val projection = runtime?.chat?.projection
    val managed =
        if (runtime == null || projection == null) {
            flowOf(null)
        } else {
            projection.map { projected -> ManagedChatSession(runtime, projected) }
        }

    // emitAll collects the chosen flow into this collector, so the call suspends until that flow
    // completes.
    emitAll(managed)
}
