/*
 * Keeps one service instance per `Class` key in a concurrent map. `get` casts the stored value
 * back and throws `IllegalStateException` when nothing is registered.
 */
package com.welterex.neo.platform.facade.bootstrap

import com.welterex.neo.platform.facade.workspace.WorkspaceServices
import java.util.concurrent.ConcurrentHashMap

/**
 * Map-backed [WorkspaceServices] registry keyed by service type.
 */
class WorkspaceServicesRegistry : WorkspaceServices {
    private val instances = ConcurrentHashMap<Class<*>, Any>()
    /**
     * Registering the same type again replaces the earlier instance.
     */
    override fun <T : Any> register(type: Class<T>, instance: T) { instances[type] = instance }
    override fun <T : Any> get(type: Class<T>): T = type.cast(
        checkNotNull(instances[type]) { "No workspace service registered for ${type.name}" },
    )
}
