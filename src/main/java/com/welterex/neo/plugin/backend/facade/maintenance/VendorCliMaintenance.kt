/*
 * Decides whether a vendor CLI agent is installed. It resolves the vendor's executable names to
 * paths, runs the first usable one with the vendor's version arguments through a VendorCommand,
 * and turns the output into an AgentInstallation. inspect calls executable() first and runs the
 * probe only when a path comes back. The secondary constructor supplies DefaultVendorCommand, so a
 * caller passes a probe only to replace it.
 */
package com.welterex.neo.plugin.backend.facade.maintenance

import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.agent.maintenance.AgentMaintenance
import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.FailureException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * [AgentMaintenance] for a third-party CLI agent. [inspect] finds the configured vendor executable
 * and reads its self-reported version, and that is all it asserts: the binary is present and runs.
 *
 * Executables are tried in [VendorAgent.executables] order, and the first that resolves to an
 * absolute path of a regular, executable file wins. A CLI that is present but whose version cannot
 * be read surfaces as [AgentInstallation.Unreadable] rather than an exception.
 */
class VendorCliMaintenance(
    private val vendor: VendorAgent,
    private val environment: Map<String, String>,
    private val home: Path,
    private val resolve: (String) -> String,
    private val probe: VendorCommand,
) : AgentMaintenance {

    constructor(
        vendor: VendorAgent,
        environment: Map<String, String>,
        home: Path,
        resolve: (String) -> String,
    ) : this(vendor, environment, home, resolve, DefaultVendorCommand)

    override suspend fun inspect(): AgentInstallation {
        // If no executable qualifies, the result is NotInstalled and nothing is run.
        val executable = executable() ?: return AgentInstallation.NotInstalled
        return try {
            // The vendor's home directory is passed as the probe's working directory.
            val output = probe.run(executable, vendor.versionArgs, home, environment)
            // Only the first output line counts, trimmed and cut to MAX_VERSION_LENGTH characters.
            // For example, "  1.4.2\nbuild 77" gives "1.4.2", while an empty or blank first line
            // gives null.
            val version = output
                .lineSequence().firstOrNull()?.trim()
                ?.takeIf { it.isNotEmpty() }?.take(MAX_VERSION_LENGTH)
            if (version != null) {
                AgentInstallation.Installed(version = version)
            } else {
                AgentInstallation.Unreadable(Failure.Unknown("The CLI did not report a version"))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the broad Exception catch, so cancelling the
            // coroutine never turns into an Unreadable result.
            throw e
        } catch (e: FailureException) {
            // A FailureException keeps its own Failure. Any other exception maps to a generic
            // Unknown failure.
            AgentInstallation.Unreadable(e.failure)
        } catch (_: Exception) {
            AgentInstallation.Unreadable(Failure.Unknown("Unable to read the CLI version"))
        }
    }

    /**
     * Only absolute results of resolve count, so a name that resolve leaves bare never matches.
     * The sequence is lazy, so resolve stops at the first regular, executable file.
     */
    private fun executable(): Path? =
        vendor.executables.asSequence()
            .map { name -> Path.of(resolve(name)) }
            .firstOrNull { it.isAbsolute && Files.isRegularFile(it) && Files.isExecutable(it) }

    private companion object {
        const val MAX_VERSION_LENGTH = 120
    }
}
