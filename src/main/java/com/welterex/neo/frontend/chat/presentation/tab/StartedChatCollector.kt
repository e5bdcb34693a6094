/*
 * Maps each chat projection to the runtime's managed session, or to null while the chat has not
 * started, and passes it downstream; StartedChatFlow uses it as its collector.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.presentation.runtime.ChatProjection
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import kotlinx.coroutines.flow.FlowCollector

class StartedChatCollector(
    private val collector: FlowCollector<ManagedChatSession?>,
    private val runtime: ChatRuntime,
) : FlowCollector<ChatProjection> {

    override suspend fun emit(value: ChatProjection) {
        // The session is only passed on once the chat has started.
        val session = runtime.managedSession.takeIf { value.chat.isStarted }
        // Null is emitted rather than skipped, so every projection yields exactly one value.
        collector.emit(session)
    }
}
