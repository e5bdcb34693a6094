/*
 * Builds the displayed history by dropping entries whose backend the offered agents don't cover,
 * then pairing each remaining entry with its backend name from the view model, keeping input
 * order.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import com.welterex.neo.frontend.agent.domain.model.OfferedAgents
import com.welterex.neo.frontend.agent.domain.model.offers
import com.welterex.neo.frontend.catalog.domain.model.ChatHistoryEntry
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntry
import com.welterex.neo.plugin.backend.registry.BackendDescriptor

// Backend names are only shown when more than one backend is configured.
internal suspend fun historyEntries(
    entries: List<HistoryEntry>,
    configuredBackends: List<BackendDescriptor>,
    offeredAgents: OfferedAgents,
    model: HistoryViewModel
): List<ChatHistoryEntry> = entries
    .filter { offeredAgents.offers(it.backendId) }
    .map { entry ->
        val name = with(model) { configuredBackends.backendName(entry.backendId) }
        // With two configured backends the name is kept; with one or zero it becomes null.
        ChatHistoryEntry(name.takeIf { configuredBackends.size > 1 }, entry)
    }
