/*
 * Tags a run identifier string with the kind of thing it came from.
 */
package com.welterex.neo.plugin.engine.api.model

/**
 * Correlation identity for a subagent run, keyed either by a tool call or by a session.
 */
sealed interface SubagentRunKey {
    val value: String

    /**
     * Generated equals also compares the class, so ToolCall("a") never equals Session("a").
     */
    data class ToolCall(override val value: String) : SubagentRunKey

    data class Session(override val value: String) : SubagentRunKey
}
