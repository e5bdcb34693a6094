/*
 * Class-keyed service registry; get promises a non-null result, whereas getOrNull may yield null.
 */
package com.welterex.neo.platform.facade.application

public interface ApplicationServices {
    public fun <T : Any> register(type: Class<T>, instance: T)
    public fun <T : Any> get(type: Class<T>): T
    public fun <T : Any> getOrNull(type: Class<T>): T?
}
