/*
 * Gives access to the IDE's MCP server, with its status as an observable state flow. Work that
 * might start the server or look up its endpoint suspends, and endpoint() can return null.
 */
package com.welterex.neo.platform.facade.mcp

import kotlinx.coroutines.flow.StateFlow

interface IdeMcpServer {
    val status: StateFlow<IdeMcpServerStatus>
    val serverName: String

    fun refresh()

    suspend fun ensureRunning()

    suspend fun endpoint(): IdeMcpEndpoint?
}
