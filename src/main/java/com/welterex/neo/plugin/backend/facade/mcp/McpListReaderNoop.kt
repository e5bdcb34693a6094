/*
 * Gives backends without an MCP CLI a reader whose read always returns an empty McpServers and
 * which keeps the interface's failing defaults.
 */
package com.welterex.neo.plugin.backend.facade.mcp

import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import com.welterex.neo.plugin.backend.facade.inventory.McpServers
import java.nio.file.Path

/**
 * Reads as an empty list without touching anything: for a backend whose MCP servers are not
 * read through a CLI.
 */
internal data object McpListReaderNoop : McpListReader {
    override suspend fun read(workingDirectory: Path): Inventory = McpServers(emptyList())
}
