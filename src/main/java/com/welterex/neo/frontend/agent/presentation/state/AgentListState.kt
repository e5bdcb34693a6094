/*
 * Holds the agent list screen's state as an immutable value whose defaults mean nothing is loaded
 * or checked yet. Stored fields change only by copying. The derived properties recompute on every
 * read: installation unwraps the checked status, and installations and managedOffer both build on
 * it.
 */
package com.welterex.neo.frontend.agent.presentation.state

import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.agent.maintenance.AgentUpdateAvailability
import com.welterex.neo.agent.maintenance.operation.AgentOperationKind
import com.welterex.neo.failure.Failure
import com.welterex.neo.frontend.agent.domain.model.AgentInstallations
import com.welterex.neo.frontend.agent.domain.model.AgentsRefreshStatus
import com.welterex.neo.plugin.backend.facade.maintenance.Agent

/**
 * State of the agent list: the managed agent and vendor agents, installation and
 * refresh status, a running operation with its progress, and any feedback or failure.
 */
data class AgentListState(
    val managed: Agent? = null,
    val vendors: List<Agent> = emptyList(),
    val managedInstallation: ManagedInstallationStatus = ManagedInstallationStatus.NotChecked,
    val feedback: AgentActionResult? = null,
    val configFailure: String? = null,
    val setupFailure: Failure? = null,
    /** The operation currently running, if any. */
    val runningOperation: AgentOperationKind? = null,
    val progress: String? = null,
    val refresh: AgentsRefreshStatus = AgentsRefreshStatus.NotChecked,
    /** The installed CLI versions, by agent id. */
    val cliVersions: Map<String, AgentInstallation> = emptyMap(),
    /** The managed agent's update availability, if known. */
    val updateAvailability: AgentUpdateAvailability? = null,
) {
    /**
     * The managed agent's installation, present only once [managedInstallation]
     * has been checked.
     */
    val installation: AgentInstallation?
        get() = (managedInstallation as? ManagedInstallationStatus.Checked)?.installation

    /**
     * Builds a new AgentInstallations on every read, pairing the managed installation (null until
     * checked) with the per-agent CLI versions.
     */
    val installations: AgentInstallations
        get() = AgentInstallations(installation, cliVersions)

    /**
     * The offer for the managed agent.
     *
     * Non-null only when there is a managed agent with a lifecycle and a checked
     * installation.
     */
    val managedOffer: ManagedAgentOffer?
        get() {
            // Each guard returns null early. For example, a managed agent whose lifecycle is null
            // yields no offer even when its installation has been checked.
            val agent = managed ?: return null
            if (agent.lifecycle == null) return null
            // Reuses the derived installation, so a NotChecked status also yields null here.
            val installation = installation ?: return null
            // The offer carries only the agent's id and name plus the installation. The lifecycle
            // is required but is not passed on.
            return ManagedAgentOffer(
                agent.id,
                agent.name,
                installation,
            )
        }
}
