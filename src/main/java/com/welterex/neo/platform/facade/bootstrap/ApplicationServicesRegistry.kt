/*
 * Stores one instance per exact Class key in a concurrent map, so registration and lookup may come
 * from different threads.
 */
package com.welterex.neo.platform.facade.bootstrap

import com.welterex.neo.platform.facade.application.ApplicationServices
import java.util.concurrent.ConcurrentHashMap

/**
 * A mutable [ApplicationServices] implementation: a container of registered service
 * instances keyed by their type.
 */
public class ApplicationServicesRegistry : ApplicationServices {

    private val instances: ConcurrentHashMap<Class<*>, Any> = ConcurrentHashMap()

    /**
     * Registering the same type again replaces the earlier instance. Lookup matches the exact key,
     * so an instance registered under an interface is not found through its implementation class.
     */
    override fun <T : Any> register(type: Class<T>, instance: T) {
        instances[type] = instance
    }

    override fun <T : Any> get(type: Class<T>): T =
        checkNotNull(getOrNull(type)) { "No application service registered for ${type.name}" }

    /**
     * The cast cannot fail for entries added through register, whose signature ties the instance
     * to its key type.
     */
    override fun <T : Any> getOrNull(type: Class<T>): T? = instances[type]?.let(type::cast)
}
