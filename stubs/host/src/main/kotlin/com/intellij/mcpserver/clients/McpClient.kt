// Stand-in for the IDE's MCP server plug-in's client helper: the key that names this product's server.
package com.intellij.mcpserver.clients

object McpClient {
    @JvmStatic
    fun productSpecificServerKey(): String = "host"
}
