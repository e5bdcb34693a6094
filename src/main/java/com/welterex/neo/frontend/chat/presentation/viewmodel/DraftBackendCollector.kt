/*
 * Flow collector that reconciles the draft backend against the catalog's descriptors, ignoring the
 * agent offer half of each emitted pair.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.agent.presentation.state.ManagedAgentOffer
import com.welterex.neo.plugin.backend.registry.BackendCatalog

private class DraftBackendCollector(
    private val viewModel: ChatViewModel,
) : kotlinx.coroutines.flow.FlowCollector<Pair<BackendCatalog, ManagedAgentOffer>> {
    override suspend fun emit(value: Pair<BackendCatalog, ManagedAgentOffer>) {
        val snapshot = value.first
        // Skips Unavailable catalogs and any emission after disposal, so a disposed view model's
        // sessions stay untouched.
        if (snapshot is BackendCatalog.Available && !viewModel.disposed.get()) {
            viewModel.sessions.reconcileDraftBackend(snapshot.descriptors)
        }
    }
}
