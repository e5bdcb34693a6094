/*
 * Defines the per-backend MCP interface: read lists the configured servers as an Inventory, while
 * vendor and addIdeMcpServer default to a backend with no MCP CLI, so an implementation overrides
 * them only when it can register IDE servers.
 */
package com.welterex.neo.plugin.backend.facade.mcp

import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.IdeMcpFailures
import com.welterex.neo.platform.facade.mcp.IdeMcpEndpoint
import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import java.nio.file.Path

/**
 * Reads the MCP servers configured for one backend.
 */
interface McpListReader {
    suspend fun read(workingDirectory: Path): Inventory

    /**
     * The CLI port used to register IDE servers, or null for a backend without one; the default
     * is no vendor.
     */
    suspend fun vendor(): VendorMcpCli? = null

    /**
     * Registers [name] -> [endpoint] for this backend. The default fails, since the backend has
     * no MCP CLI.
     */
    suspend fun addIdeMcpServer(name: String, endpoint: IdeMcpEndpoint, workingDirectory: Path): Unit =
        throw FailureException(IdeMcpFailures.ClientConfigurationFailed("The backend has no MCP CLI"))
}
