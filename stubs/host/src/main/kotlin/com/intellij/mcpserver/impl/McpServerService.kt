// Stand-in for the IDE's MCP server plug-in service. That plug-in (a server for agents) is not rebuilt here: the
// server is off until started; start() takes a free port on the loopback and serverStreamUrl names a
// streamable-HTTP URL there, but nothing listens on it and nothing speaks MCP.
package com.intellij.mcpserver.impl

import java.net.InetAddress
import java.net.ServerSocket

class McpServerService private constructor() {
    @Volatile private var port: Int? = null

    val isRunning: Boolean get() = port != null

    @Synchronized
    fun start() {
        if (port == null) port = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    }

    val serverStreamUrl: String get() = "http://127.0.0.1:${port ?: throw IllegalStateException("The MCP server is not running")}/stream"

    companion object {
        private val instance = McpServerService()

        @JvmStatic
        fun getInstance(): McpServerService = instance
    }
}
