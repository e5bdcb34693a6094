/*
 * Reified publish shortcut; the Class key is T as inferred at the call site, not the instance's
 * runtime class.
 */
@file:JvmName("ApplicationContextKt")

package com.welterex.neo.platform.facade.application

/** Reified helper for [ApplicationContext.publish]. */
public inline fun <reified T : Any> ApplicationContext.publish(instance: T) {
    publish(T::class.java, instance)
}
