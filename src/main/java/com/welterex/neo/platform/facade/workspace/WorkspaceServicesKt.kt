/*
 * Reified overloads that take the Class key from the type argument.
 */
@file:JvmName("WorkspaceServicesKt")

package com.welterex.neo.platform.facade.workspace

// Reified shortcuts for WorkspaceServices.

inline fun <reified T : Any> WorkspaceServices.register(instance: T) {
    // Keys by the inferred T, not the instance's runtime class.
    register(T::class.java, instance)
}

inline fun <reified T : Any> WorkspaceServices.get(): T = get(T::class.java)
