/*
 * Builds JetBrainsMcpSetupController instances that register the IDE's MCP server with an agent
 * backend, by one of two routes. create goes through an McpListReader and gives null when the
 * reader has no vendor, while createNative goes through a BackendSession's native config. Both
 * share one IdeMcpServer and pass the controller a register lambda.
 */
package com.welterex.neo.frontend.chat.application.mcp

import com.welterex.neo.platform.facade.mcp.IdeMcpEndpoint
import com.welterex.neo.platform.facade.mcp.IdeMcpServer
import com.welterex.neo.platform.facade.mcp.McpTransport
import com.welterex.neo.plugin.backend.facade.mcp.McpListReader
import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.nativeconfig.ConfigLayer
import com.welterex.neo.plugin.engine.api.nativeconfig.McpRemoteKind
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItem
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigRequest
import com.welterex.neo.plugin.engine.api.nativeconfig.McpTransport as NativeMcpTransport

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

class JetBrainsMcpSetupFactory(private val server: IdeMcpServer) {

    suspend fun create(
        scope: CoroutineScope,
        source: McpListReader,
        workingDirectory: Path,
        onSetUp: () -> Unit,
    ): JetBrainsMcpSetupController? {
        // Without a vendor the reader cannot take an IDE MCP server
        source.vendor() ?: return null
        // The endpoint is read inside the lambda, so each registration uses the server's endpoint
        // at that moment, not at creation.
        return JetBrainsMcpSetupController(
            scope = scope,
            server = server,
            register = { source.addIdeMcpServer(server.serverName, checkNotNull(server.endpoint()) { "The IDE MCP server has no endpoint" }, workingDirectory) },
            onSetUp = onSetUp,
        )
    }

    fun createNative(
        scope: CoroutineScope,
        backend: BackendSession,
        listedItems: () -> List<NativeConfigItem>,
        onSetUp: () -> Unit,
    ): JetBrainsMcpSetupController =
        JetBrainsMcpSetupController(
            scope = scope,
            server = server,
            register = {
                // Drop stale entries with the same name before adding the current endpoint
                listedItems().filter { it.name == server.serverName }
                    .forEach {
                        // Every listed item with the server's name is removed, so duplicates all
                        // go before the single add; listedItems is evaluated on each registration.
                        backend.manageNativeConfig(NativeConfigRequest.Remove(NativeConfigDomain.Mcp, it.id))
                    }
                backend.manageNativeConfig(addRequest(checkNotNull(server.endpoint()) { "The IDE MCP server has no endpoint" }))
            },
            onSetUp = onSetUp,
        )

    /**
     * Always targets the Global layer; the remaining unnamed arguments are an empty map and nulls.
     */
    private fun addRequest(endpoint: IdeMcpEndpoint): NativeConfigRequest.AddMcp =
        NativeConfigRequest.AddMcp(
            name = server.serverName,
            layer = ConfigLayer.Global,
            transport = NativeMcpTransport.Remote(
                kind = when (endpoint.transport) {
                    // The when has no else, so a new transport value fails to compile until it is
                    // mapped here.
                    McpTransport.STREAMABLE_HTTP -> McpRemoteKind.Http
                    McpTransport.SSE -> McpRemoteKind.Sse
                },
                url = endpoint.url,
                emptyMap(),
                null,
            ),
            null,
        )
}
