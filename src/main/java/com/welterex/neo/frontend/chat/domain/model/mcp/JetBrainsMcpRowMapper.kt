/*
 * Decides which row, if any, the Servers inventory shows for the IDE server. map is the only entry
 * point and calls the private helpers; nothing is stored, so calls are independent.
 */
package com.welterex.neo.frontend.chat.domain.model.mcp

import com.welterex.neo.frontend.chat.domain.model.inventory.InventoryState
import com.welterex.neo.platform.facade.mcp.IdeMcpServerStatus
import com.welterex.neo.plugin.backend.facade.inventory.McpServers
import com.welterex.neo.plugin.backend.facade.mcp.McpServer
import com.welterex.neo.plugin.backend.facade.mcp.McpServerStatus

/**
 * Maps the IDE server status, the inventory and the setup status to the inventory row. The checks run
 * in order: unsupported IDE, setup running or failed, plugin absent, IDE server not running, then the
 * backend listing. Returns null when there is no list yet, or when a native entry already shows the
 * server.
 */
object JetBrainsMcpRowMapper {
    fun map(
        serverName: String,
        list: InventoryState,
        server: IdeMcpServerStatus,
        setup: JetBrainsMcpSetupStatus,
    ): JetBrainsMcpRow? {
        // Unavailable is not excluded here, so a failed inventory can still produce a row.
        if (list is InventoryState.NotSupported || list is InventoryState.Loading) return null
        return when {
            server == IdeMcpServerStatus.UNSUPPORTED -> JetBrainsMcpRow.Unsupported(serverName)
            // Setup status is checked before the plugin and running status, so a running or failed
            // setup is shown even when the plugin is absent.
            setup == JetBrainsMcpSetupStatus.Running -> JetBrainsMcpRow.SettingUp(serverName)
            setup is JetBrainsMcpSetupStatus.Failed -> JetBrainsMcpRow.Failed(serverName, setup.failure)
            server == IdeMcpServerStatus.PLUGIN_ABSENT -> JetBrainsMcpRow.PluginAbsent(serverName)
            server != IdeMcpServerStatus.RUNNING -> JetBrainsMcpRow.NotSetUp(serverName)
            listedNatively(serverName, list) -> null
            else -> listed(serverName, list, setup) ?: notListed(serverName, setup)
        }
    }

    // A native entry with the same name already shows this server, so no row is produced for it.
    private fun listedNatively(serverName: String, list: InventoryState): Boolean =
        list.nativeItems.any { it.name == serverName }

    /**
     * This is the fallback when the server is not in the backend list. A completed setup yields
     * Listed, with a server built from the name and UNKNOWN status.
     */
    private fun notListed(serverName: String, setup: JetBrainsMcpSetupStatus): JetBrainsMcpRow =
        if (setup == JetBrainsMcpSetupStatus.Completed) {
            JetBrainsMcpRow.Listed(McpServer(serverName, McpServerStatus.UNKNOWN))
        } else {
            JetBrainsMcpRow.NotSetUp(serverName)
        }

    private fun listed(serverName: String, list: InventoryState, setup: JetBrainsMcpSetupStatus): JetBrainsMcpRow? {
        // Only a Rows state whose rows are McpServers can list the server. Otherwise this returns
        // null and map falls back to notListed.
        val mcpServers = (list as? InventoryState.Rows)?.rows as? McpServers ?: return null
        val server = mcpServers.servers.firstOrNull { it.name == serverName } ?: return null
        // With setup Completed and the server found, the row is ReopenToUse. Any other setup
        // status gives Listed.
        return if (setup == JetBrainsMcpSetupStatus.Completed) JetBrainsMcpRow.ReopenToUse(server)
        else JetBrainsMcpRow.Listed(server)
    }
}
