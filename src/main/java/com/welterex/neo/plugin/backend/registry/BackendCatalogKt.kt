@file:JvmName("BackendCatalogKt")

package com.welterex.neo.plugin.backend.registry

/** The descriptors of an available catalog, or empty when the catalog is [BackendCatalog.Unavailable]. */
public val BackendCatalog.descriptors: List<BackendDescriptor>
    get() = when (this) {
        is BackendCatalog.Available -> descriptors
        is BackendCatalog.Unavailable -> emptyList()
    }
