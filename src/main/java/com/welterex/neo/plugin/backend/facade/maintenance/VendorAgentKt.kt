@file:JvmName("VendorAgentKt")

package com.welterex.neo.plugin.backend.facade.maintenance

import com.welterex.neo.plugin.backend.facade.BackendPortsRegistry

/**
 * Vendor CLI agents among the registry's catalog entries.
 */
val popularVendorAgents: List<VendorAgent>
    get() = BackendPortsRegistry.catalogEntries.filterIsInstance<VendorAgent>()
