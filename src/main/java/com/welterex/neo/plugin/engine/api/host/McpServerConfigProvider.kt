/*
 * Supplies the MCP server configurations through a suspending call.
 */
package com.welterex.neo.plugin.engine.api.host

interface McpServerConfigProvider {
    suspend fun getConfigs(): List<McpServerConfig>
}
