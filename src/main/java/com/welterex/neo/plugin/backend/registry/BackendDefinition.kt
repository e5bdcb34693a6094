package com.welterex.neo.plugin.backend.registry

/**
 * A backend definition: the [descriptor] the catalog exposes plus the [BackendInstanceFactory]
 * that creates an instance.
 */
public data class BackendDefinition(
    public val descriptor: BackendDescriptor,
    public val factory: BackendInstanceFactory,
)
