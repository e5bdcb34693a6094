/*
 * Turns a stream of optional chat runtimes into a presence flag: true while a runtime exists,
 * false when upstream emits null.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RuntimePresenceFlow(
    private val upstream: Flow<ChatRuntime?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(RuntimePresenceFlowCollector(downstream = collector))
    }
}
