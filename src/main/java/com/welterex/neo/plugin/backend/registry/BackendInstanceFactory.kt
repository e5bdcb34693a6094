/*
 * A fun interface, so a lambda can serve as the factory.
 */
package com.welterex.neo.plugin.backend.registry

/** Creates a [BackendInstance]. */
public fun interface BackendInstanceFactory {
    public fun create(): BackendInstance
}
