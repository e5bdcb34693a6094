/*
 * Post-start context whose publish registers directly into services, making published instances
 * retrievable there.
 */
package com.welterex.neo.platform.facade.application

public interface ReadyApplicationContext : ApplicationContext {
    public val services: ApplicationServices

    override fun <T : Any> publish(type: Class<T>, instance: T) {
        services.register(type, instance)
    }
}
