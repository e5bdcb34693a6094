/*
 * Turns a collector of descriptor lists into a collector of catalogs. Each upstream catalog
 * emission becomes exactly one downstream list emission.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import com.welterex.neo.plugin.backend.registry.BackendCatalog
import com.welterex.neo.plugin.backend.registry.BackendDescriptor
import com.welterex.neo.plugin.backend.registry.descriptors

import kotlinx.coroutines.flow.FlowCollector

/** Extracts the backend descriptor list from the backend catalog. */
internal class DescriptorsCollector(
    private val downstream: FlowCollector<List<BackendDescriptor>>,
) : FlowCollector<BackendCatalog> {
    override suspend fun emit(value: BackendCatalog) {
        // Suspends until downstream has handled the list, so a slow receiver also holds back the
        // upstream flow.
        downstream.emit(value.descriptors)
    }
}
