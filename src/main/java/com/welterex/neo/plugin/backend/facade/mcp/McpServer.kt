/*
 * Holds one MCP server as reported by a vendor CLI: its name and connection status.
 */
package com.welterex.neo.plugin.backend.facade.mcp

data class McpServer(val name: String, val status: McpServerStatus)
