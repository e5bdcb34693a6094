/*
 * Cold flow adapter. Each collect subscribes to the session flow again and sends it through a new
 * CatalogedChatsCollector, so separate collectors share no state.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import com.welterex.neo.frontend.catalog.domain.model.CatalogedChat
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Extracts the catalog metadata from each managed chat session. */
internal class SessionCatalogFlow(
    private val upstream: Flow<List<ManagedChatSession>>,
) : Flow<List<CatalogedChat>> {
    /**
     * Completion and exceptions from the upstream flow reach the caller of collect unchanged.
     */
    override suspend fun collect(collector: FlowCollector<List<CatalogedChat>>) =
        upstream.collect(CatalogedChatsCollector(collector))
}
