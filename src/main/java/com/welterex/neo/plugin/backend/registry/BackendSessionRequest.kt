/*
 * Models a backend session request: either start a fresh session or resume one by id, each with a
 * working directory and MCP servers.
 */
package com.welterex.neo.plugin.backend.registry

import com.welterex.neo.plugin.engine.api.host.McpServerConfig
import com.welterex.neo.plugin.engine.api.model.BackendSessionId

import java.nio.file.Path

sealed interface BackendSessionRequest {
    data class New(
        val cwd: Path,
        val mcpServers: List<McpServerConfig> = emptyList(),
    ) : BackendSessionRequest

    /**
     * Load names the existing session to resume; both variants default to no MCP servers.
     */
    data class Load(
        val sessionId: BackendSessionId,
        val cwd: Path,
        val mcpServers: List<McpServerConfig> = emptyList(),
    ) : BackendSessionRequest
}
