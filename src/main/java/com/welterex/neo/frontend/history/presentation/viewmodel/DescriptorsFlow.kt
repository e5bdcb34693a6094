/*
 * Wraps a catalog flow as a cold flow of descriptor lists. Each collect starts a fresh upstream
 * collection through a new DescriptorsCollector.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import com.welterex.neo.plugin.backend.registry.BackendCatalog
import com.welterex.neo.plugin.backend.registry.BackendDescriptor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Extracts the backend descriptor list from the backend catalog. */
internal class DescriptorsFlow(
    private val upstream: Flow<BackendCatalog>,
) : Flow<List<BackendDescriptor>> {
    /**
     * Nothing here buffers or filters, so duplicate catalogs produce duplicate lists.
     */
    override suspend fun collect(collector: FlowCollector<List<BackendDescriptor>>) =
        upstream.collect(DescriptorsCollector(collector))
}
