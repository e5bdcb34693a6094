/*
 * Turns the JetBrains MCP row mapping into a suspend function value that takes the MCP server
 * inventory, an optional IDE server status and the setup status, and adds the server name held by
 * the setup controller.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.application.mcp.JetBrainsMcpSetupController
import com.welterex.neo.frontend.chat.domain.model.inventory.InventoryState
import com.welterex.neo.frontend.chat.domain.model.mcp.JetBrainsMcpRow
import com.welterex.neo.frontend.chat.domain.model.mcp.JetBrainsMcpRowMapper
import com.welterex.neo.frontend.chat.domain.model.mcp.JetBrainsMcpSetupStatus
import com.welterex.neo.platform.facade.mcp.IdeMcpServerStatus

internal class JetBrainsMcpRowFunction(
    private val setup: JetBrainsMcpSetupController,
): suspend (InventoryState, IdeMcpServerStatus, JetBrainsMcpSetupStatus) -> JetBrainsMcpRow? {
    override suspend fun invoke(
        list: InventoryState,
        server: IdeMcpServerStatus,
        status: JetBrainsMcpSetupStatus,
    ): JetBrainsMcpRow? {
        // The name is read on each call, and the IDE status goes to the mapper unchanged.
        return JetBrainsMcpRowMapper.map(setup.server.serverName, list, server, status)
    }
}
