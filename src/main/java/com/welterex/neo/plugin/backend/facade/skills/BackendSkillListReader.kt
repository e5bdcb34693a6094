/*
 * Picks the skill source of whichever backend is active at call time: each read fetches the agent
 * name again, looks up that backend's ports, and delegates to the reader the port builds from the
 * OS, home directory and environment.
 */
package com.welterex.neo.plugin.backend.facade.skills

import com.welterex.neo.platform.facade.env.OperatingSystem
import com.welterex.neo.plugin.backend.facade.BackendCapability
import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.backend.facade.BackendPortsRegistry
import com.welterex.neo.plugin.backend.facade.SkillSourcePort
import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import java.nio.file.Path

/**
 * [SkillListReader] backed by the backend registry: reads the active backend's
 * [SkillSourcePort]. Backends without a skill source, or whose source yields no
 * reader or no result, report [Inventory.NotSupported].
 */
class BackendSkillListReader(
    private val agentName: suspend () -> String,
    private val operatingSystem: OperatingSystem,
    private val homeDirectory: Path,
    private val environment: Map<String, String>,
    private val portsOf: (String) -> BackendPorts = BackendPortsRegistry::forAgentName,
) : SkillListReader {
    override suspend fun read(workingDirectory: Path): Inventory {
        val ports = portsOf(agentName())
        // Only a missing capability (null) short-circuits here, so an absent skill source is not
        // an error.
        val port = ports.get(BackendCapability.SkillSource)
            ?: return Inventory.NotSupported
        val reader = port.reader(operatingSystem, homeDirectory, environment)
            ?: return Inventory.NotSupported
        // No path returns null, so callers of this reader always get an Inventory.
        return reader.read(workingDirectory) ?: Inventory.NotSupported
    }
}
