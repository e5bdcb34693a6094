/*
 * Forwards true for any non-null runtime and false for null, sending one flag per upstream value
 * without removing repeats.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import kotlinx.coroutines.flow.FlowCollector

class RuntimePresenceFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<ChatRuntime?> {
    override suspend fun emit(value: ChatRuntime?) {
        downstream.emit(value != null)
    }
}
