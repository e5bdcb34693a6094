package com.welterex.neo.plugin.backend.registry

import com.welterex.neo.failure.Failure

/**
 * Observable catalog state. A resolvable catalog yields the descriptors; an unresolvable one yields a
 * failure.
 */
public sealed interface BackendCatalog {

    /** The catalog resolved into [descriptors]. */
    public data class Available(public val descriptors: List<BackendDescriptor>) : BackendCatalog

    /** The catalog could not be resolved. */
    public data class Unavailable(public val failure: Failure) : BackendCatalog
}
