// Stand-in for the IDE's MCP server plug-in service. That plug-in (a server for agents) is not rebuilt here: the
// host never installs it, and this service reports a server that is not running and cannot start.
package com.intellij.mcpserver.impl

class McpServerService private constructor() {
    val isRunning: Boolean get() = false

    fun start(): Unit = throw IllegalStateException("This host has no MCP server")

    val serverStreamUrl: String get() = throw IllegalStateException("This host has no MCP server")

    companion object {
        private val instance = McpServerService()

        @JvmStatic
        fun getInstance(): McpServerService = instance
    }
}
