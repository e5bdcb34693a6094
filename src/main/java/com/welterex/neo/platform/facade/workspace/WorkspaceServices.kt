/*
 * Class-keyed registry whose get returns a non-null T, never null.
 */
package com.welterex.neo.platform.facade.workspace

/**
 * Namespaced service registry: register/get by type.
 */
interface WorkspaceServices {

    fun <T : Any> register(type: Class<T>, instance: T)

    fun <T : Any> get(type: Class<T>): T

}
