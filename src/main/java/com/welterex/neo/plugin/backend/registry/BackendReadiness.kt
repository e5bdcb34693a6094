/*
 * Readiness value carried by each BackendDescriptor in the catalog.
 */
package com.welterex.neo.plugin.backend.registry

public enum class BackendReadiness {
    READY,
    DOWNLOAD_REQUIRED,
}
