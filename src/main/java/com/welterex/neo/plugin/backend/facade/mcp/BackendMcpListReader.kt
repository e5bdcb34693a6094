/*
 * Wraps the backend's vendor CLI as an MCP server reader. The vendor is chosen from the backend
 * package, and the reader is bound to the current backend process. The reader is resolved on each
 * call and reused while the process handle stays the same, so reads and IDE server registration
 * follow whichever backend is running.
 */
package com.welterex.neo.plugin.backend.facade.mcp

import com.welterex.neo.failure.FailureException
import com.welterex.neo.platform.facade.mcp.IdeMcpEndpoint
import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import java.nio.file.Path

/**
 * Inventories the spawned backend's MCP servers through its own CLI (see [VendorMcpCli]).
 * A vendor with no MCP CLI, or no running backend process, yields [Inventory.NotSupported].
 *
 * The [vendorReader] is cached against the backend process it was derived from and is
 * rebuilt only when that process changes.
 */
class BackendMcpListReader(
    private val backendPackage: suspend () -> String,
    private val backendProcess: () -> ProcessHandle?,
    private val environment: Map<String, String>,
) : McpListReader {
    override suspend fun read(workingDirectory: Path): Inventory = try {
        vendorReader()?.read(workingDirectory) ?: Inventory.NotSupported
    } catch (caught: FailureException) {
        // A failed read degrades to Unavailable instead of propagating.
        Inventory.Unavailable(caught.failure)
    }

    /**
     * Asks backendPackage on every call, bypassing the cache, and answers even when no backend
     * process is running.
     */
    override suspend fun vendor(): VendorMcpCli? =
        VendorMcpCli.ofBackendPackage(backendPackage())

    override suspend fun addIdeMcpServer(
        name: String,
        endpoint: IdeMcpEndpoint,
        workingDirectory: Path,
    ) {
        val reader = vendorReader()
        // With no process or no vendor CLI, registration falls back to the interface's default
        // behaviour.
        if (reader != null) reader.addIdeMcpServer(name, endpoint, workingDirectory)
        else super.addIdeMcpServer(name, endpoint, workingDirectory)
    }

    @Volatile private var cachedReader: Pair<ProcessHandle, McpListReader?>? = null

    private suspend fun vendorReader(): McpListReader? {
        val process = backendProcess() ?: return null // no backend process; same as no CLI
        // A cached null reader also counts as a hit, so a vendor without a CLI is not looked up
        // again until the process changes.
        cachedReader?.let { (origin, reader) -> if (origin == process) return reader }
        val reader = VendorMcpCli.ofBackendPackage(backendPackage())
            ?.let { vendor -> VendorCliMcpListReader(vendor, process, environment) }
        // The process and its reader are stored together as one volatile pair, so a reader never
        // sees one process matched with another process's reader.
        cachedReader = process to reader
        return reader
    }
}
