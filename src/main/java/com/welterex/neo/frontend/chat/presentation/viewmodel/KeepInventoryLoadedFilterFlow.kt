/*
 * Forwards each integer from the upstream flow only while the session's native config has no
 * change in flight for the tab's domain.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.presentation.state.AgentContextTab

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class KeepInventoryLoadedFilterFlow(
    private val upstream: Flow<Int>,
    private val session: ManagedChatSession,
    private val tab: AgentContextTab,
): Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect { value ->
            // Skip updates while a config change for this tab's domain is still in flight
            if (tab.domain !in session.nativeConfig?.state?.value?.changesInFlight.orEmpty()) {
                collector.emit(value)
            }
        }
    }
}
