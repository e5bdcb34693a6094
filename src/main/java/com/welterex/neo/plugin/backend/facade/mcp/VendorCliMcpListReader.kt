/*
 * Reads a backend's MCP server inventory by running the vendor CLI found under the backend
 * process, and adds the IDE's MCP server through that same CLI. Both operations build a runner
 * bound to a working directory, and the VendorMcpCli supplies the argument vectors and the
 * parsing. The executable path is looked up once and cached in a volatile field. A failed lookup
 * stores nothing, so the next call searches again. Two concurrent first calls may both search.
 */
package com.welterex.neo.plugin.backend.facade.mcp

import com.welterex.neo.cli.CliRunner
import com.welterex.neo.failure.FailureException
import com.welterex.neo.platform.facade.mcp.IdeMcpEndpoint
import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import com.welterex.neo.plugin.backend.facade.inventory.McpServers
import java.nio.file.Path

/**
 * The production [McpListReader]: spawns the vendor's own CLI to list the servers.
 */
class VendorCliMcpListReader(
    private val cli: VendorMcpCli,
    private val backendProcess: ProcessHandle,
    private val environment: Map<String, String>,
    private val runner: CliRunner = CliRunner(),
) : McpListReader {
    /** Resolved from the running backend on first use, then reused. */
    @Volatile
    private var executable: Path? = null

    /**
     * runIn is inside the try, so a missing or ambiguous executable also becomes
     * Inventory.Unavailable, as does a failing CLI run, instead of propagating.
     */
    override suspend fun read(workingDirectory: Path): Inventory = try {
        McpServers(cli.listServers(runIn(workingDirectory)))
    } catch (failure: FailureException) {
        Inventory.Unavailable(failure.failure)
    }

    override suspend fun vendor(): VendorMcpCli = cli

    /**
     * There is no catch here, so a lookup or CLI FailureException reaches the caller.
     */
    override suspend fun addIdeMcpServer(
        name: String,
        endpoint: IdeMcpEndpoint,
        workingDirectory: Path,
    ) = cli.addServer(name, endpoint, runIn(workingDirectory))

    /**
     * Runs the vendor CLI in [workingDirectory] with the given arguments and returns its stdout.
     */
    private fun runIn(workingDirectory: Path): suspend (List<String>) -> String {
        // The executable is resolved when the runner is built, before any argument vector runs, so
        // lookup failures surface at this point.
        val vendor = vendorExecutable()
        return { arguments -> runner.run(vendor, arguments, workingDirectory, environment) }
    }

    /**
     * Found among the running backend's descendants, never PATH-scanned. Throws
     * [FailureException] ([com.welterex.neo.failure.BackendAdapterFailures.VendorProcessNotFound] /
     * [com.welterex.neo.failure.BackendAdapterFailures.VendorProcessAmbiguous]) when no single vendor
     * executable is running under the backend.
     */
    private fun vendorExecutable(): Path =
        executable ?: findVendorExecutable(backendProcess, cli).also { executable = it }
}
