package com.welterex.neo.platform.facade.intellij.mcp

import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.IdeMcpFailures
import com.welterex.neo.platform.facade.mcp.IdeMcpEndpoint
import com.welterex.neo.platform.facade.mcp.McpTransport
import com.intellij.mcpserver.clients.McpClient
import com.intellij.mcpserver.impl.McpServerService
import com.intellij.openapi.extensions.PluginId

/**
 * The single isolation point for the optional MCP server plugin dependency: the only code here that
 * names the plugin's types ([McpServerService], [McpClient]). Callers reach it only when the plugin is
 * loaded, or translate a linkage error into a Failure.
 */
internal object McpServerPluginBridge {

    /** Whether the IDE's MCP server is running. */
    fun isRunning(): Boolean = McpServerService.getInstance().isRunning

    /** Starts the IDE's MCP server. */
    fun start() = McpServerService.getInstance().start()

    /** Enabling the plugin at runtime is not supported; always fails, asking the user to enable it in Settings. */
    fun enablePlugin(id: PluginId): Boolean =
        throw FailureException(IdeMcpFailures.PluginDisabled("Enable the JetBrains MCP server plugin in Settings | Plugins"))

    /** The streamable-HTTP endpoint the IDE's MCP server is speaking. */
    fun endpoint(): IdeMcpEndpoint = IdeMcpEndpoint(McpServerService.getInstance().serverStreamUrl, McpTransport.STREAMABLE_HTTP)

    /** The server name derived from the IDE's product-specific server key. */
    fun serverName(): String = "jb-${McpClient.productSpecificServerKey()}"
}
