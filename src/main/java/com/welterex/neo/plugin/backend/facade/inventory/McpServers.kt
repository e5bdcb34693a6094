package com.welterex.neo.plugin.backend.facade.inventory

import com.welterex.neo.plugin.backend.facade.mcp.McpServer

/** MCP server rows. */
data class McpServers(val servers: List<McpServer>) : Inventory.Rows
