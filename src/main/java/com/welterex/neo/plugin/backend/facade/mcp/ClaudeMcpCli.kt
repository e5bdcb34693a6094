/*
 * Adapts the claude command line to the VendorMcpCli contract: it builds the argument lists for
 * listing and registering MCP servers and turns the human-readable `mcp list` output into
 * McpServer values. parseServers splits stdout into trimmed lines, and parseLine takes the name
 * before the first ": " and passes the rest to statusOf, which tries each " - " tail against
 * statusPhrases. addServer runs a remove and then an add through the runCli callback, and the add
 * must come second for the new entry to remain.
 */
package com.welterex.neo.plugin.backend.facade.mcp

import com.welterex.neo.failure.BackendAdapterFailures
import com.welterex.neo.failure.FailureException
import com.welterex.neo.platform.facade.mcp.IdeMcpEndpoint
import com.welterex.neo.platform.facade.mcp.McpTransport
import java.nio.file.Path

/**
 * The CLI port for `claude`.
 *
 * `claude mcp list` prints one line per server, `{name}: {url-or-command} - {status}`; only
 * stdout is read. Servers are registered under the `--scope user` scope.
 */
internal data object ClaudeMcpCli : VendorMcpCli {

    override val mcpListArguments: List<String> = listOf("mcp", "list")

    override fun isExecutable(executable: Path): Boolean = executable.isExecutableNamed(EXECUTABLE_NAME)

    override suspend fun addServer(
        name: String,
        endpoint: IdeMcpEndpoint,
        runCli: suspend (List<String>) -> String,
    ) {
        // Any earlier entry of the same name is removed first; a failed remove is ignored, so
        // `remove` then `add` replaces it.
        try {
            // Only FailureException is swallowed, for example when no entry of that name exists
            // yet; any other exception from runCli still aborts before the add.
            runCli(listOf("mcp", "remove", "--scope", "user", name))
        } catch (e: FailureException) {
        }
        // The when is an expression, so it must cover every McpTransport; a new transport will not
        // compile until it gets a CLI value here.
        val transport = when (endpoint.transport) {
            McpTransport.STREAMABLE_HTTP -> "http"
            McpTransport.SSE -> "sse"
        }
        runCli(listOf("mcp", "add", "--scope", "user", "--transport", transport, name, endpoint.url))
    }

    override fun parseServers(stdout: String): List<McpServer> {
        val lines = stdout.lines().map(String::trim).filter(String::isNotEmpty)
        val servers = lines.mapNotNull(::parseLine)
        if (servers.isEmpty()) {
            // A configured server is itself a line, so an empty list is only believable WITH the
            // announced empty marker. Without it the output is unrecognised.
            if (!lines.any { it.startsWith(EMPTY_MARKER) }) {
                throw FailureException(BackendAdapterFailures.CliOutputUnparseable(
                    "claude mcp list printed no server line and no empty marker",
                ))
            }
        }
        return servers
    }

    private fun parseLine(line: String): McpServer? {
        val nameEnd = line.indexOf(NAME_SEPARATOR)
        val lastSeparator = line.lastIndexOf(STATUS_SEPARATOR)
        if (nameEnd !in 1..<lastSeparator) return null
        val name = line.substring(0, nameEnd).trim()
        val afterName = line.substring(nameEnd + NAME_SEPARATOR.length)
        return McpServer(name, statusOf(afterName))
    }

    /**
     * A status phrase is accepted only where it opens a separator tail; the leftmost tail that
     * opens a known phrase wins.
     */
    private fun statusOf(afterName: String): McpServerStatus =
        separatorTails(afterName).firstNotNullOfOrNull(::knownStatus) ?: McpServerStatus.UNKNOWN

    /**
     * Yields the text after each " - " from left to right, so a command that itself contains " -
     * ", like "npx a - b - ✓ Connected", first tries "b - ✓ Connected", which matches no phrase,
     * and then "✓ Connected".
     */
    private fun separatorTails(text: String): Sequence<String> =
        generateSequence(text.indexOf(STATUS_SEPARATOR)) { text.indexOf(STATUS_SEPARATOR, it + 1) }
            .takeWhile { it >= 0 }
            .map { text.substring(it + STATUS_SEPARATOR.length) }

    /**
     * Leading non-letters (status marks) are skipped before the phrase is matched.
     */
    private fun knownStatus(tail: String): McpServerStatus? {
        val words = tail.dropWhile { !it.isLetter() }
        return statusPhrases.firstOrNull { words.startsWith(it.first, ignoreCase = true) }?.second
    }

    // Order matters: a longer phrase must precede any shorter phrase it starts with.
    private val statusPhrases = listOf(
        "Connected · tools fetch failed" to McpServerStatus.FAILED,
        "Connected" to McpServerStatus.CONNECTED,
        "Needs authentication" to McpServerStatus.NEEDS_AUTHENTICATION,
        "Failed to connect" to McpServerStatus.FAILED,
        "Connection error" to McpServerStatus.FAILED,
        "Pending approval" to McpServerStatus.DISABLED,
        "Disabled for this project" to McpServerStatus.DISABLED,
        // A known phrase that still reads as UNKNOWN.
        "Not configured" to McpServerStatus.UNKNOWN,
    )

    private const val EXECUTABLE_NAME = "claude"

    private const val NAME_SEPARATOR = ": "
    private const val STATUS_SEPARATOR = " - "
    private const val EMPTY_MARKER = "No MCP servers configured."
}
