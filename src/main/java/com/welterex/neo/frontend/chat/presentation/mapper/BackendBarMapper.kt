/*
 * Turns the registered backend descriptors, the agent list state and the current connection into
 * the state of the backend selector bar. Agent offers become options in a fixed order. Configured
 * and managed offers come first, then the started backend if no option covers it yet, then vendor
 * offers not yet listed. The code then decides whether the displayed backend needs setup and
 * whether a managed operation is already running for it, and copies the refresh and error flags
 * from the agent state. Nothing is kept between calls, so the result depends only on the
 * arguments.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.agent.maintenance.core.AgentOrigin
import com.welterex.neo.frontend.agent.domain.model.AgentAvailability
import com.welterex.neo.frontend.agent.domain.model.AgentsRefreshStatus
import com.welterex.neo.frontend.agent.domain.model.availability
import com.welterex.neo.frontend.agent.presentation.mapper.agentBackendStatus
import com.welterex.neo.frontend.agent.presentation.mapper.agentOption
import com.welterex.neo.frontend.agent.presentation.state.AgentInstallState
import com.welterex.neo.frontend.agent.presentation.state.AgentListState
import com.welterex.neo.frontend.agent.presentation.state.BackendOptionUiState
import com.welterex.neo.frontend.agent.presentation.state.BackendStatusUiState
import com.welterex.neo.frontend.chat.presentation.state.BackendBarUiState
import com.welterex.neo.frontend.chat.presentation.state.BackendSetupUiState
import com.welterex.neo.plugin.backend.registry.BackendDescriptor
import com.welterex.neo.plugin.backend.registry.BackendInstanceState
import com.welterex.neo.plugin.backend.registry.BackendReadiness
import kotlinx.collections.immutable.toImmutableList

internal fun backendBarUiState(
    backends: List<BackendDescriptor>,
    displayedBackendId: String?,
    startedBackendId: String?,
    configError: String?,
    connectionState: BackendInstanceState,
    connectedBackendIds: Set<String>,
    canSelect: Boolean,
    agents: AgentListState = AgentListState(),
): BackendBarUiState {
    // Managed offer that has no backend descriptor yet, i.e. is not configured.
    val managed = agents.managedOffer?.takeIf { offer -> backends.none { descriptor -> descriptor.id == offer.id } }
    val offers = agents.installations.availability(agents.managed, agents.vendors, backends)

    fun status(id: String, installed: Boolean): BackendStatusUiState {
        // Only the displayed backend reports the live connection state, such as Connecting; any
        // other id is Connected if it is in connectedBackendIds and Disconnected otherwise.
        val connection = when {
            id == displayedBackendId -> connectionState
            id in connectedBackendIds -> BackendInstanceState.Connected
            else -> BackendInstanceState.Disconnected
        }
        // An id with no registered descriptor passes a null readiness.
        val descriptor = backends.firstOrNull { descriptor -> descriptor.id == id }
        return agentBackendStatus(
            descriptor?.readiness,
            connection,
            id == displayedBackendId,
            installed,
            id == displayedBackendId,
        )
    }

    // A fixed status overrides the one derived from the connection state.
    fun option(agent: AgentAvailability, status: BackendStatusUiState? = null): BackendOptionUiState =
        agents.agentOption(agent) { details ->
            status ?: status(agent.id, details.install == AgentInstallState.INSTALLED)
        }

    // The last two steps check the list built so far with none, so they never add an id that an
    // earlier step already added.
    val options = buildList {
        offers.forEach { offer ->
            when {
                // An unconfigured managed offer gets its status from the installation, and it is
                // actionable only while no descriptor exists for it or it is the started backend;
                // unconfigured offers of other origins are skipped here.
                offer.configured -> add(option(offer))
                offer.origin == AgentOrigin.MANAGED -> {
                    add(option(offer, agents.installation.unconfiguredStatus()).copy(
                        inSelector = managed != null || offer.id == startedBackendId,
                    ))
                }
            }
        }

        // For example, if the started id is "x" and no option has it, an entry labelled "x" is
        // appended, either copied from the matching offer or built as a custom one.
        if (startedBackendId != null && none { option -> option.id == startedBackendId }) {
            add(option(offers.startedAgent(startedBackendId)))
        }

        // Unconfigured vendor offers are listed last and are never actionable, and their status
        // comes from the entry for their id in cliVersions.
        offers
            .filter { offer ->
                offer.origin == AgentOrigin.VENDOR &&
                    !offer.configured &&
                    none { option -> option.id == offer.id }
            }
            .mapTo(this) { vendor ->
                option(vendor, agents.cliVersions[vendor.id].unconfiguredStatus()).copy(
                    inSelector = false,
                )
            }
    }.toImmutableList()
    // Setup is only considered for the displayed backend, and a null id gives false.
    val setupRequired = displayedBackendId?.let { id ->
        when {
            // The unconfigured managed offer needs setup unless its installation is unreadable.
            managed != null && managed.id == id -> managed.installation !is AgentInstallation.Unreadable
            // Otherwise setup is needed only when the descriptor asks for a download, and a
            // connected or connecting backend never needs it.
            connectionState !is BackendInstanceState.Connected && connectionState !is BackendInstanceState.Connecting ->
                backends.firstOrNull { descriptor -> descriptor.id == id }?.readiness ==
                    BackendReadiness.DOWNLOAD_REQUIRED
            else -> false
        }
    } ?: false
    // True only when the displayed backend is the managed agent and some operation is running.
    val managedRunning = displayedBackendId == agents.managed?.id && agents.runningOperation != null
    // For example, a required setup for the managed agent gives InProgress while an operation
    // runs, and Required otherwise.
    val setup = when {
        !setupRequired -> BackendSetupUiState.NotRequired
        managedRunning -> BackendSetupUiState.InProgress
        else -> BackendSetupUiState.Required
    }
    // agentError prefers the agent config failure and falls back to the backend configError.
    return BackendBarUiState(
        options = options,
        selectedId = displayedBackendId,
        canSelect = canSelect,
        configError = configError,
        setup = setup,
        agentsConfigError = agents.configFailure ?: configError,
        checking = agents.refresh is AgentsRefreshStatus.Refreshing,
        checkedAt = agents.refresh.lastCheckedAt,
        checkFailed = agents.refresh is AgentsRefreshStatus.Failed,
    )
}

/**
 * Only an explicit NotInstalled maps to NotInstalled; null and every other installation show
 * Disconnected.
 */
private fun AgentInstallation?.unconfiguredStatus(): BackendStatusUiState =
    if (this == AgentInstallation.NotInstalled) BackendStatusUiState.NotInstalled else BackendStatusUiState.Disconnected

// Falls back to a custom, unconfigured entry when the started backend is not among the known agents.
private fun List<AgentAvailability>.startedAgent(id: String): AgentAvailability =
    firstOrNull { offer -> offer.id == id }
        ?.copy(label = id)
        ?: AgentAvailability(
            id = id,
            label = id,
            origin = AgentOrigin.CUSTOM,
            configured = false,
            installed = false,
        )
