/*
 * Adapts the codex command line to VendorMcpCli: listing uses the JSON form of `mcp list`, and
 * registration is a single `mcp add` call made through runCli. parseServers parses stdout as a
 * JSON array, keeps each object that has a non-blank string name, and takes its status only from
 * the enabled and auth_status fields.
 */
package com.welterex.neo.plugin.backend.facade.mcp

import com.welterex.neo.failure.BackendAdapterFailures
import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.IdeMcpFailures
import com.welterex.neo.platform.facade.mcp.IdeMcpEndpoint
import com.welterex.neo.platform.facade.mcp.McpTransport
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import java.nio.file.Path

/**
 * The CLI port for `codex`.
 *
 * `codex mcp list --json` prints a JSON array of server objects.
 */
internal data object CodexMcpCli : VendorMcpCli {

    override val mcpListArguments: List<String> = listOf("mcp", "list", "--json")

    override fun isExecutable(executable: Path): Boolean = executable.isExecutableNamed(EXECUTABLE_NAME)

    override suspend fun addServer(
        name: String,
        endpoint: IdeMcpEndpoint,
        runCli: suspend (List<String>) -> String,
    ) {
        // Only streamable HTTP endpoints are registered, by `--url`.
        if (endpoint.transport != McpTransport.STREAMABLE_HTTP) {
            throw FailureException(IdeMcpFailures.StreamableHttpUnsupported)
        }
        // No remove is issued before the add, so registration makes exactly one CLI call.
        runCli(listOf("mcp", "add", name, "--url", endpoint.url))
    }

    override fun parseServers(stdout: String): List<McpServer> {
        val root = readArray(stdout)
            ?: throw unparseable("codex mcp list --json did not print a JSON array")
        val servers = root.mapNotNull(::parseServer)
        // A configured server is itself an entry, so only an empty entry set may say empty — a
        // non-empty array of nameless entries is unrecognised, not an empty list.
        if (servers.isEmpty() && !root.isEmpty()) {
            throw unparseable("codex mcp list --json printed no server entry with a name")
        }
        return servers
    }

    private fun readArray(stdout: String): JsonArray? =
        try {
            JsonParser.parseString(stdout).takeIf { it.isJsonArray }?.asJsonArray
        } catch (e: JsonSyntaxException) {
            null
        }

    private fun parseServer(element: JsonElement): McpServer? {
        // Entries that are not objects, and entries whose name is missing, not a string or blank,
        // are skipped rather than failing the whole list.
        val server = element.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        val name = server.string("name")?.takeIf { it.isNotBlank() } ?: return null
        return McpServer(name, statusOf(server))
    }

    /**
     * An explicit boolean `enabled: false` is checked first; a missing `enabled` counts as enabled.
     */
    private fun statusOf(server: JsonObject): McpServerStatus = when {
        // Only a JSON boolean counts, so "enabled": "false" as a string is ignored, and a disabled
        // server reads DISABLED even when auth_status says it is not logged in.
        server["enabled"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean == false ->
            McpServerStatus.DISABLED
        server.string("auth_status") == NOT_LOGGED_IN -> McpServerStatus.NEEDS_AUTHENTICATION
        // No connection state is read, so the status stays UNKNOWN.
        else -> McpServerStatus.UNKNOWN
    }

    /**
     * Returns null for a missing field and for any value that is not a string, including numbers
     * and JSON null, so callers compare against a plain String.
     */
    private fun JsonObject.string(field: String): String? =
        get(field)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    private fun unparseable(detail: String) = FailureException(BackendAdapterFailures.CliOutputUnparseable(detail))

    private const val EXECUTABLE_NAME = "codex"

    /** The `auth_status` value that means the stored login is gone. */
    private const val NOT_LOGGED_IN = "not_logged_in"
}
