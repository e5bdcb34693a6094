/*
 * Builds a flow for one tab and runtime pair that keeps the tab's inventory loaded. On start it
 * requests the inventory and refreshes the JetBrains MCP server, then refreshes quietly whenever
 * the domain's projection revision changes. Without a runtime or session it emits a single Unit.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import com.welterex.neo.frontend.chat.presentation.state.AgentContextTab

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

internal class KeepInventoryLoadedTransform(
    private val model: AgentContextViewModel,
): suspend (FlowCollector<Unit>, Pair<AgentContextTab, ChatRuntime?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Unit>, pair: Pair<AgentContextTab, ChatRuntime?>) {
        val tab = pair.first
        val runtime = pair.second
        val session = runtime?.managedSession
        val flow = if (runtime != null && session != null) {
            // A null inventory skips the request and the refreshes, while the server refresh and
            // the emissions still happen.
            val inventory = model.inventoryOf(tab).invoke(session)
            runtime.chat.projection
                .map { projection -> projection.revisionOf(tab.domain) }
                .distinctUntilChanged()
                .drop(1)
                .filter { _ ->
                    session.nativeConfig?.state?.value?.changesInFlight?.containsKey(tab.domain) != true
                }
                .onEach { inventory?.refreshQuietly() }
                .map { }
                .onStart {
                    inventory?.request()
                    session.jetBrainsMcp?.server?.refresh()
                }
        } else {
            flowOf(Unit)
        }
        collector.emitAll(flow)
    }
}
