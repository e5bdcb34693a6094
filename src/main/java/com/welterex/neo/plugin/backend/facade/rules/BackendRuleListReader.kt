/*
 * Turns a rule read that knows only the working directory into an agent-specific one. The agent
 * name is looked up fresh on each call and mapped through the ports registry to a rule-source
 * port. That port then builds a reader from the platform values fixed at construction. Every
 * absence along that chain, whether port, reader or read result, collapses to the same
 * NotSupported inventory, so callers cannot tell which step lacked support.
 */
package com.welterex.neo.plugin.backend.facade.rules

import com.welterex.neo.platform.facade.env.OperatingSystem
import com.welterex.neo.plugin.backend.facade.BackendCapability
import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.backend.facade.BackendPortsRegistry
import com.welterex.neo.plugin.backend.facade.RuleSourcePort
import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import java.nio.file.Path

/**
 * [RuleListReader] adapter that resolves the correct backend-rule source from the
 * current agent name and delegates actual reading to it.
 *
 * [RuleListReader.read] carries only the working directory — no agent name and no
 * OS/home/env values. This class closes that gap: the async agent-name getter and
 * the platform environment values are captured at construction time; each [read]
 * call suspends to fetch the agent name, resolves the matching [RuleSourcePort]
 * through [portsOf], and delegates to the reader from [RuleSourcePort.reader].
 *
 * A missing [BackendCapability.RuleSource] port or a missing reader yields
 * [Inventory.NotSupported].
 *
 * @param agentName       Lambda that resolves the current agent name.  Called each time
 *                        [read] is invoked, so a mid-session agent switch is picked up
 *                        on the next read.
 * @param operatingSystem Operating system passed to the port's reader factory.
 * @param homeDirectory   Home directory passed to the port's reader factory.
 * @param environment     Environment variables passed to the port's reader factory.
 * @param portsOf         Registry lookup — defaults to [BackendPortsRegistry.forAgentName].
 */
class BackendRuleListReader(
    private val agentName: suspend () -> String,
    private val operatingSystem: OperatingSystem,
    private val homeDirectory: Path,
    private val environment: Map<String, String>,
    private val portsOf: (String) -> BackendPorts = BackendPortsRegistry::forAgentName,
) : RuleListReader {

    /**
     * Three null checks run in order, and each step uses the result of the one before, so the
     * directory is read only once both a port and a reader exist.
     */
    override suspend fun read(workingDirectory: Path): Inventory {
        // Resolved before the registry lookup because portsOf keys on the name; nothing is cached
        // between calls.
        val name = agentName()
        // No rule-source port for this agent: report it as not supported.
        val port = portsOf(name).get(BackendCapability.RuleSource) ?: return Inventory.NotSupported
        // The port may provide no reader for these platform values.
        val reader = port.reader(operatingSystem, homeDirectory, environment) ?: return Inventory.NotSupported
        // A null read result is mapped to NotSupported too, so this method always yields a
        // non-null Inventory.
        return reader.read(workingDirectory) ?: Inventory.NotSupported
    }
}
