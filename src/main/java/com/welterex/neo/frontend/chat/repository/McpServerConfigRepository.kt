/*
 * Reads MCP server definitions from a JSON file for McpServerConfigProvider. getConfigs checks the
 * file exists, parse selects the mcpServers object, and parseServer turns each entry into an HTTP
 * or stdio config. A missing file, or any failure while reading or parsing, yields an empty list.
 */
package com.welterex.neo.frontend.chat.repository

import com.welterex.neo.frontend.config.stringMap
import com.welterex.neo.plugin.engine.api.host.McpServerConfig
import com.welterex.neo.plugin.engine.api.host.McpServerConfigProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.nio.file.Files
import java.nio.file.Path

import mu.KotlinLogging

internal class McpServerConfigRepository(
    private val configFile: Path,
) : McpServerConfigProvider {

    override suspend fun getConfigs(): List<McpServerConfig> {
        if (!Files.isRegularFile(configFile)) return emptyList()
        // One malformed entry, such as a server without a command, discards every server in the
        // file, not just that one.
        return runCatching { parse(Files.readString(configFile)) }
            .onFailure { logger.warn(it) { "Failed to read MCP servers from $configFile" } }
            .getOrDefault(emptyList())
    }

    private fun parse(text: String): List<McpServerConfig> {
        // A top-level value that is not an object throws and is caught above; a missing mcpServers
        // key gives an empty list.
        val servers = JsonParser.parseString(text).asJsonObject
            .getAsJsonObject("mcpServers") ?: return emptyList()
        return servers.entrySet().map { (name, element) ->
            parseServer(name, element.asJsonObject)
        }
    }

    /**
     * The presence of url alone picks HTTP; otherwise a command string is required, and absent
     * args becomes an empty list.
     */
    private fun parseServer(name: String, server: JsonObject): McpServerConfig =
        if (server.has("url")) {
            McpServerConfig.Http(name, server["url"].asString, server.stringMap("headers"))
        } else {
            McpServerConfig.Stdio(
                name = name,
                command = server["command"].asString,
                args = server.getAsJsonArray("args")?.map { it.asString } ?: emptyList(),
                environment = server.stringMap("env"),
            )
        }

    companion object {
        private val logger = KotlinLogging.logger {}

        /** The persisted MCP server store, anchored to the given workspace root. */
        fun workspaceFile(workingDirectory: Path): Path =
            workingDirectory.resolve(".neo/mcp-servers.json")
    }
}
