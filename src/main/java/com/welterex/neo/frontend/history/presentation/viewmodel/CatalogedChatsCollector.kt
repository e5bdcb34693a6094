/*
 * Turns each list of sessions into the list of their cataloged values, in the same order and size.
 * An empty session list gives an empty list.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import com.welterex.neo.frontend.catalog.domain.model.CatalogedChat
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession

import kotlinx.coroutines.flow.FlowCollector

/** Extracts the catalog metadata from each managed chat session. */
internal class CatalogedChatsCollector(
    private val downstream: FlowCollector<List<CatalogedChat>>,
) : FlowCollector<List<ManagedChatSession>> {
    override suspend fun emit(value: List<ManagedChatSession>) {
        // The map call builds a new list on every emission, so downstream never gets the upstream
        // list object.
        downstream.emit(value.map { it.cataloged })
    }
}
