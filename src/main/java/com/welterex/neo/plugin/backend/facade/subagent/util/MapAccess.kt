/*
 * Null-tolerant readers that treat absent, wrong-typed or empty values as missing: string yields
 * null and boolean yields false.
 */
package com.welterex.neo.plugin.backend.facade.subagent.util

/** Typed member access for loosely-shaped maps. */

internal fun Map<*, *>?.string(key: String): String? = (this?.get(key) as? String)?.takeIf { it.isNotEmpty() }

internal fun Map<*, *>?.boolean(key: String): Boolean = this?.get(key) == true
