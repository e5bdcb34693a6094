/*
 * Tells a client where to reach the IDE's MCP server: a URL and the transport it speaks.
 */
package com.welterex.neo.platform.facade.mcp

data class IdeMcpEndpoint(
    val url: String,
    val transport: McpTransport,
)
