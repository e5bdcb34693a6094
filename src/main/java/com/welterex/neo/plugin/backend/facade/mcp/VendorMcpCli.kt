/*
 * Defines each vendor's CLI contract: recognising its executable, the `mcp list` argument vector,
 * parsing that output, and adding a server. listServers composes runCli, mcpListArguments and
 * parseServers, so implementations supply only those pieces. runCli arrives already bound to an
 * executable and working directory. The companion finds an implementation through a backend
 * package's port registry. The isExecutableNamed helper lets implementations recognise their
 * binary by file name alone.
 */
package com.welterex.neo.plugin.backend.facade.mcp

import com.welterex.neo.platform.facade.mcp.IdeMcpEndpoint
import com.welterex.neo.plugin.backend.facade.BackendCapability
import com.welterex.neo.plugin.backend.facade.BackendPortsRegistry
import java.nio.file.Path
import kotlin.io.path.name

/**
 * The vendor's own CLI MCP contract: how to list the configured servers and parse that listing, and
 * how to add a server.
 */
sealed interface VendorMcpCli {
    /** Whether [executable] is this vendor's CLI. */
    fun isExecutable(executable: Path): Boolean

    /** Parses the vendor CLI's `mcp list` output. */
    fun parseServers(stdout: String): List<McpServer>

    /** The `mcp list` argument vector for the vendor's CLI. */
    val mcpListArguments: List<String>

    /**
     * Lists the servers through [runCli]: `runCli(argv)` runs the vendor executable with `argv` and
     * returns its stdout.
     */
    suspend fun listServers(runCli: suspend (List<String>) -> String): List<McpServer> =
        parseServers(runCli(mcpListArguments))

    /**
     * Adds the IDE's MCP server to this vendor's config. [runCli] runs the vendor executable with an
     * argument vector and returns its stdout.
     */
    suspend fun addServer(
        name: String,
        endpoint: IdeMcpEndpoint,
        runCli: suspend (List<String>) -> String,
    )

    /**
     * A missing McpCli registry entry yields null.
     */
    companion object {
        /** The contract a vendor backend ships in [backendPackage]'s port registry. */
        fun ofBackendPackage(backendPackage: String?): VendorMcpCli? =
            BackendPortsRegistry.forAgentName(backendPackage).get(BackendCapability.McpCli)?.cli()
    }
}

private const val WINDOWS_EXECUTABLE_SUFFIX = ".exe"

/**
 * Whether this path's file name is [baseName], with `.exe` appended also accepted, ignoring case.
 * Pure string matching: no filesystem probe runs against the file.
 */
fun Path.isExecutableNamed(baseName: String): Boolean {
    // Only the last path segment is compared. With baseName "vendor", "VENDOR.EXE" and "vendor"
    // match, but "vendor.cmd" does not.
    val name = this.name
    return name.equals(baseName, ignoreCase = true) ||
        name.equals(baseName + WINDOWS_EXECUTABLE_SUFFIX, ignoreCase = true)
}
