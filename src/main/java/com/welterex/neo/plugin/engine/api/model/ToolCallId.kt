/*
 * Wraps a tool call's string id in its own type.
 */
package com.welterex.neo.plugin.engine.api.model

@JvmInline
value class ToolCallId(val value: String)
