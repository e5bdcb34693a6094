/*
 * Describes a vendor CLI agent as a catalog entry and turns it into a configuration entry or a
 * ready Agent. The launch command defaults to npx with no arguments, and the version is queried
 * with --version unless overridden.
 */
package com.welterex.neo.plugin.backend.facade.maintenance

import com.welterex.neo.agent.maintenance.config.AgentConfigEntry
import com.welterex.neo.plugin.backend.facade.CatalogEntryPort

import java.net.URI
import java.nio.file.Path

/**
 * Vendor CLI agent offered as a catalog entry.
 *
 * [command] and [args] launch the agent; its maintenance is a [VendorCliMaintenance] that works with the vendor CLI.
 *
 * @property backendId id of the backend this agent stands for.
 * @property name label shown for the agent.
 * @property executables executable names of the vendor CLI.
 * @property command launch command.
 * @property args launch arguments.
 * @property versionArgs arguments printing the installed version.
 * @property installPage marketplace or vendor page.
 */
data class VendorAgent(
    val backendId: String,
    val name: String,
    val icon: AgentIcon?,
    val executables: List<String>,
    val command: String = "npx",
    val args: List<String> = emptyList(),
    val versionArgs: List<String> = listOf("--version"),
    val installPage: URI? = null,
    ) : CatalogEntryPort {

    /**
     * Built anew on each read; executables, versionArgs, icon and installPage are not carried into
     * it.
     */
    override val defaultEntry: AgentConfigEntry
        get() = AgentConfigEntry(backendId, name, command, args)

    /**
     * The environment, home and resolver go to the maintenance object along with this whole agent.
     */
    override fun agent(environment: Map<String, String>, home: Path, resolve: (String) -> String): Agent =
        Agent.vendor(backendId, name, icon, command, args, VendorCliMaintenance(this, environment, home, resolve), installPage)
}
