/*
 * Reads the MCP inventory for a working directory by delegating to the given McpListReader.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import com.welterex.neo.plugin.backend.facade.mcp.McpListReader

import java.nio.file.Path

internal suspend fun readMcpInventory(source: McpListReader, cwd: Path): Inventory =
    source.read(cwd)
