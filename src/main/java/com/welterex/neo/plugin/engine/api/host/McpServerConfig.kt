/*
 * Describes how to reach a named MCP server: either by launching a local command with arguments
 * and environment, or by calling an HTTP URL with extra headers.
 */
package com.welterex.neo.plugin.engine.api.host

sealed interface McpServerConfig {
    val name: String

    data class Stdio(
        override val name: String,
        val command: String,
        val args: List<String> = emptyList(),
        val environment: Map<String, String> = emptyMap()
    ) : McpServerConfig

    data class Http(
        override val name: String,
        val url: String,
        val headers: Map<String, String> = emptyMap()
    ) : McpServerConfig
}
