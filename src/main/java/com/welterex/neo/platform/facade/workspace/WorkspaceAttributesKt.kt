/*
 * Shortcut factories for WorkspaceAttribute: determinedOf wraps a non-null value, while unknown
 * and unavailable return the two valueless cases.
 */
@file:JvmName("WorkspaceAttributesKt")

package com.welterex.neo.platform.facade.workspace

/** Factory shortcuts for [WorkspaceAttribute]. */
fun <T : Any> determinedOf(value: T): WorkspaceAttribute<T> = WorkspaceAttribute.Determined(value)

fun unknown(): WorkspaceAttribute<Nothing> = WorkspaceAttribute.Unknown

fun unavailable(): WorkspaceAttribute<Nothing> = WorkspaceAttribute.Unavailable
