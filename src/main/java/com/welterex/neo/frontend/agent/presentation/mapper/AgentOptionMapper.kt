/*
 * Builds the option rows for the agent list. agentCards passes each availability through
 * agentOption, giving a status of Ready only when the install state is INSTALLED, and then sorts
 * recommended agents first. agentOption looks up the catalog agent by id and asks details for the
 * row details. details picks the managed or vendor branch. Managed details read the list state's
 * runningOperation, managedInstallation, installation, updateAvailability, progress and feedback.
 * Vendor details read cliVersions, keyed by agent id.
 */
package com.welterex.neo.frontend.agent.presentation.mapper

import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.agent.maintenance.AgentUpdateAvailability
import com.welterex.neo.agent.maintenance.core.AgentOrigin
import com.welterex.neo.frontend.agent.domain.model.AgentAvailability
import com.welterex.neo.frontend.agent.presentation.state.AgentActionResult
import com.welterex.neo.frontend.agent.presentation.state.AgentDetailsUiState
import com.welterex.neo.frontend.agent.presentation.state.AgentInstallState
import com.welterex.neo.frontend.agent.presentation.state.AgentListState
import com.welterex.neo.frontend.agent.presentation.state.AgentRowAction
import com.welterex.neo.frontend.agent.presentation.state.BackendOptionUiState
import com.welterex.neo.frontend.agent.presentation.state.BackendStatusUiState
import com.welterex.neo.frontend.agent.presentation.state.ManagedInstallationStatus
import com.welterex.neo.plugin.backend.facade.maintenance.Agent
import com.welterex.neo.plugin.backend.registry.BackendInstanceState
import com.welterex.neo.ui.foundation.text.UiText

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList

internal fun AgentListState.agentOption(
    agent: AgentAvailability,
    status: (AgentDetailsUiState) -> BackendStatusUiState
): BackendOptionUiState {
    // The managed agent is searched before vendors, so it wins a shared id. An agent with no
    // catalog match gets Manual details.
    val catalogAgent = (listOfNotNull(managed) + vendors).firstOrNull { it.id == agent.id }
    val details = catalogAgent?.let { details(it, agent) } ?: AgentDetailsUiState.Manual
    return BackendOptionUiState(
        id = agent.id,
        label = agent.label,
        status = status(details),
        configured = agent.configured,
        details = details
    )
}

// Recommended agents are listed first.
internal fun AgentListState.agentCards(agents: List<AgentAvailability>): ImmutableList<BackendOptionUiState> =
    agents
        .map { agent ->
            agentOption(agent) { details ->
                agentBackendStatus(
                    readiness = null,
                    connection = BackendInstanceState.Disconnected,
                    selected = false,
                    installed = details.install == AgentInstallState.INSTALLED
                )
            }
        }
        .sortedWith(compareByDescending { it.details.recommended })
        .toImmutableList()

/**
 * The branch follows the availability's origin, not the list the catalog agent was found in.
 */
private fun AgentListState.details(agent: Agent, availability: AgentAvailability): AgentDetailsUiState =
    if (availability.origin == AgentOrigin.MANAGED) managedDetails(agent, availability)
    else vendorDetails(agent, availability)

private fun AgentListState.managedDetails(agent: Agent, availability: AgentAvailability): AgentDetailsUiState.Managed {
    val configured = availability.configured
    val installable = agent.lifecycle != null
    // Any running operation on the list state marks the managed row busy.
    val busy = runningOperation != null
    val checked = managedInstallation is ManagedInstallationStatus.Checked
    val installed = availability.installed
    val updateAvailable = updateAvailability is AgentUpdateAvailability.Available
    // The version is dropped for command-only agents, and updateAvailable is hidden while an
    // operation runs.
    return AgentDetailsUiState.Managed(
        icon = agent.icon,
        install = when {
            // Order matters here. A missing lifecycle gives COMMAND_ONLY even when busy, and busy
            // beats an unfinished check, so an unchecked row with a running operation shows
            // UPDATING rather than CHECKING.
            !installable -> AgentInstallState.COMMAND_ONLY
            busy -> AgentInstallState.UPDATING
            !checked -> AgentInstallState.CHECKING
            installation == AgentInstallation.NotInstalled -> AgentInstallState.NOT_INSTALLED
            installation is AgentInstallation.Unreadable -> AgentInstallState.UNKNOWN
            // This case is reached only for a readable installation that isn't NotInstalled, and
            // the configured flag then picks INSTALLED or NOT_CONFIGURED.
            configured -> AgentInstallState.INSTALLED
            else -> AgentInstallState.NOT_CONFIGURED
        },
        version = ((installation as? AgentInstallation.Installed)?.version).takeIf { installable },
        progress = progress,
        result = feedback,
        actions = buildList {
            // At most one of CANCEL, INSTALL or CONFIGURE is offered, and UPDATE can follow
            // CONFIGURE. For example, an idle row that is installed, unconfigured and has an
            // update gets CONFIGURE then UPDATE.
            if (busy) add(AgentRowAction.CANCEL)
            else if (installable && checked && !installed) add(AgentRowAction.INSTALL)
            else if (installed && !configured) add(AgentRowAction.CONFIGURE)
            if (!busy && installed && updateAvailable) add(AgentRowAction.UPDATE)
        }.toImmutableList(),
        updateAvailable = updateAvailable && !busy,
        installed = installed
    )
}

private fun AgentListState.vendorDetails(agent: Agent, availability: AgentAvailability): AgentDetailsUiState.Vendor {
    val configured = availability.configured
    // An id with no entry in cliVersions gives null, which falls through to CHECKING unless the
    // agent is already found.
    val cli = cliVersions[agent.id]
    val found = availability.installed
    return AgentDetailsUiState.Vendor(
        icon = agent.icon,
        install = when {
            // No maintenance means UNKNOWN, whatever else is true. A found agent beats any CLI
            // result, so NOT_INSTALLED appears only when the availability also reports the agent
            // as not installed.
            agent.maintenance == null -> AgentInstallState.UNKNOWN
            found -> if (configured) AgentInstallState.INSTALLED else AgentInstallState.NOT_CONFIGURED
            cli == AgentInstallation.NotInstalled -> AgentInstallState.NOT_INSTALLED
            else -> AgentInstallState.CHECKING
        },
        version = (cli as? AgentInstallation.Installed)?.version,
        result = (cli as? AgentInstallation.Unreadable)?.let {
            // An unreadable CLI version becomes a failed result, with the failure detail passed as
            // the resource argument.
            AgentActionResult.Failed(UiText.Resource("agents.result.cliVersionUnavailable", listOf(it.failure.detail)))
        },
        actions = if (!configured && found) persistentListOf(AgentRowAction.CONFIGURE) else persistentListOf(),
        installed = found,
        installGuide = availability.installGuide
    )
}
