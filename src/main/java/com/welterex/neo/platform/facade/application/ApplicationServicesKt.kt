/*
 * Reified wrappers over ApplicationServices that take the Class key from T::class.java, with T
 * inferred at the call site, so a value held as an interface type is registered or looked up under
 * that interface.
 */
@file:JvmName("ApplicationServicesKt")

package com.welterex.neo.platform.facade.application

/** Reified helper for [ApplicationServices.register]. */
public inline fun <reified T : Any> ApplicationServices.register(instance: T) {
    register(T::class.java, instance)
}

/** Reified helper for [ApplicationServices.get]. */
public inline fun <reified T : Any> ApplicationServices.get(): T = get(T::class.java)

/** Reified helper for [ApplicationServices.getOrNull]. */
public inline fun <reified T : Any> ApplicationServices.getOrNull(): T? = getOrNull(T::class.java)
