/*
 * Reports and controls the JetBrains MCP server plugin for the IDE facade, and publishes its state
 * as an IdeMcpServerStatus StateFlow. readStatus sorts the plugin into absent, disabled, running
 * or off. Its result seeds the flow at construction, and refresh reads it again; ensureRunning
 * calls refresh in a finally block, so the flow shows partial progress even after a failure.
 * ensureRunning checks that the plugin is installed, then enables it, then starts the server, in
 * that order, and turns each shortfall into a FailureException. Only McpServerPluginBridge touches
 * the plugin's types, and a NoClassDefFoundError from that link becomes either a failure or false.
 */
package com.welterex.neo.platform.facade.intellij.mcp

import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.IdeMcpFailures
import com.welterex.neo.platform.facade.mcp.IdeMcpEndpoint
import com.welterex.neo.platform.facade.mcp.IdeMcpServer
import com.welterex.neo.platform.facade.mcp.IdeMcpServerStatus
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.EDT
import com.intellij.openapi.extensions.PluginId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/** Drives the JetBrains MCP server plugin (id `com.intellij.mcpServer`). */
class IntellijIdeMcpServer : IdeMcpServer {

    /**
     * Read once at construction, the value goes stale until refresh or ensureRunning runs.
     */
    private val mutableStatus = MutableStateFlow(readStatus())
    override val status: StateFlow<IdeMcpServerStatus> = mutableStatus

    /**
     * When the plugin is not loaded, a fixed name is returned so the bridge, which links against
     * plugin classes, is never called.
     */
    override val serverName: String
        get() = if (isLoaded()) McpServerPluginBridge.serverName() else FALLBACK_SERVER_NAME

    override fun refresh() {
        mutableStatus.value = readStatus()
    }

    override suspend fun ensureRunning() {
        try {
            if (!PluginManagerCore.isPluginInstalled(PLUGIN_ID)) throw FailureException(IdeMcpFailures.PluginAbsent("The JetBrains MCP server plugin is not installed"))
            // Enabling must come before the isRunning check, because the bridge call needs the
            // plugin's classes loaded.
            if (!isLoaded()) enablePlugin()
            if (!McpServerPluginBridge.isRunning()) startServer()
        } catch (e: NoClassDefFoundError) {
            throw FailureException(IdeMcpFailures.PluginEnableFailed("The JetBrains MCP server plugin needs an IDE restart"), e)
        } finally {
            refresh()
        }
    }

    override suspend fun endpoint(): IdeMcpEndpoint {
        requireLoaded()
        return try {
            McpServerPluginBridge.endpoint()
        } catch (e: IllegalStateException) {
            throw FailureException(IdeMcpFailures.ServerStartFailed("The JetBrains MCP server is not running"), e)
        }
    }

    private fun requireLoaded() {
        if (!isLoaded()) throw FailureException(IdeMcpFailures.PluginAbsent("The JetBrains MCP server plugin is not loaded"))
    }

    private suspend fun enablePlugin() {
        val enabled = withContext(Dispatchers.EDT) { McpServerPluginBridge.enablePlugin(PLUGIN_ID) }
        // Both the returned flag and isLoaded are checked, so a true result with the plugin still
        // unloaded also fails.
        if (!enabled || !isLoaded()) {
            throw FailureException(IdeMcpFailures.PluginEnableFailed("The JetBrains MCP server plugin cannot be enabled without a restart"))
        }
    }

    private fun startServer() {
        try {
            McpServerPluginBridge.start()
        } catch (e: IllegalStateException) {
            throw FailureException(IdeMcpFailures.ServerStartFailed("The JetBrains MCP server cannot start"), e)
        }
        // A start call that returns without throwing is not taken as proof; the running flag is
        // read again.
        if (!McpServerPluginBridge.isRunning()) {
            throw FailureException(IdeMcpFailures.ServerStartFailed("The JetBrains MCP server did not start"))
        }
    }

    /**
     * Checks run from installed to loaded to running, so an uninstalled plugin reports
     * PLUGIN_ABSENT rather than PLUGIN_DISABLED.
     */
    private fun readStatus(): IdeMcpServerStatus = when {
        !PluginManagerCore.isPluginInstalled(PLUGIN_ID) -> IdeMcpServerStatus.PLUGIN_ABSENT
        !isLoaded() -> IdeMcpServerStatus.PLUGIN_DISABLED
        isServerRunning() -> IdeMcpServerStatus.RUNNING
        else -> IdeMcpServerStatus.SERVER_OFF
    }

    // The bridge links against the optional MCP server plugin; when its classes are missing the call
    // throws NoClassDefFoundError, reported as "not running".
    private fun isServerRunning(): Boolean = try {
        McpServerPluginBridge.isRunning()
    } catch (_: NoClassDefFoundError) {
        false
    }

    private fun isLoaded(): Boolean = PluginManagerCore.isLoaded(PLUGIN_ID)

    private companion object {
        val PLUGIN_ID: PluginId = PluginId.getId("com.intellij.mcpServer")

        /** Server name used when the JetBrains MCP server plugin is not loaded. */
        const val FALLBACK_SERVER_NAME = "jetbrains"
    }
}
