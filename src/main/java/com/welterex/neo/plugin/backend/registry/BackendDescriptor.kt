package com.welterex.neo.plugin.backend.registry

/** Static metadata describing one backend the catalog exposes. */
public data class BackendDescriptor(
    public val id: String,
    public val displayName: String,
    public val readiness: BackendReadiness,
)
