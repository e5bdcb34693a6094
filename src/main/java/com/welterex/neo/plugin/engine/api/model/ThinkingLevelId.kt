/*
 * Wraps the string id of a thinking level in its own type.
 */
package com.welterex.neo.plugin.engine.api.model

@JvmInline
value class ThinkingLevelId(val value: String)
