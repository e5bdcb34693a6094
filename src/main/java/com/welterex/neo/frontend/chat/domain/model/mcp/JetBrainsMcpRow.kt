/*
 * Models the states one IDE server row can show, from unsupported through setup to listed. Listed
 * and ReopenToUse wrap a backend McpServer and take their name from it. The other cases carry only
 * the name, and Failed also carries the failure, because no backend entry backs them.
 */
package com.welterex.neo.frontend.chat.domain.model.mcp

import com.welterex.neo.failure.Failure
import com.welterex.neo.plugin.backend.facade.mcp.McpServer

/**
 * The JetBrains IDE MCP row on the Servers inventory. A closed set so a branch over the row kinds
 * is exhaustive.
 */
sealed interface JetBrainsMcpRow {
    /**
     * Every case exposes a name, so callers can label the row without branching on its kind.
     */
    val name: String

    /** The IDE's server as listed by the backend inventory. */
    data class Listed(val server: McpServer) : JetBrainsMcpRow {
        override val name: String get() = server.name
    }

    /** Listed by the backend after setup completed; the window needs reopening to use it. */
    data class ReopenToUse(val server: McpServer) : JetBrainsMcpRow {
        override val name: String get() = server.name
    }

    /** The IDE server is not set up here. */
    data class NotSetUp(override val name: String) : JetBrainsMcpRow

    /** Setup is in progress. */
    data class SettingUp(override val name: String) : JetBrainsMcpRow

    /** Setup failed with [failure]. */
    data class Failed(override val name: String, val failure: Failure) : JetBrainsMcpRow

    /** The IDE's MCP server plugin is absent. */
    data class PluginAbsent(override val name: String) : JetBrainsMcpRow

    /** This IDE has no supported MCP server. */
    data class Unsupported(override val name: String) : JetBrainsMcpRow
}
