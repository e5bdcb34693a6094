/*
 * Builds one snapshot of agent state: config edits are synced, each vendor agent with maintenance
 * is inspected in its own async task, and the managed agent is inspected and, if installed,
 * checked for updates. The results are then combined into an AgentsCheck. Only FailureException is
 * turned into a result value.
 */
package com.welterex.neo.agent.maintenance.core

import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.agent.maintenance.AgentMaintenance
import com.welterex.neo.agent.maintenance.AgentUpdateAvailability
import com.welterex.neo.agent.maintenance.config.AgentConfigRepository
import com.welterex.neo.failure.FailureException
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Gathers a fresh [AgentsCheck]: reload the backend definitions, sync config edits, and inspect each
 * vendor agent in parallel alongside the managed one. A failed inspection never throws out of here —
 * it folds into [AgentInstallation.Unreadable] / [AgentUpdateAvailability.Unknown], so one agent's
 * failure doesn't block the rest.
 */
class RefreshAgentsUseCase(
    private val catalog: AgentCatalog,
    private val config: AgentConfigRepository,
    private val registry: BackendRegistry,
) {
    /**
     * Reloads the backend definitions, then inspects the managed agent. Null when the managed agent
     * has no maintenance.
     */
    suspend fun managed(): AgentInstallation? {
        registry.reloadDefinitions()
        val maintenance = catalog.managed.maintenance ?: return null
        return inspectReadably(maintenance)
    }

    suspend operator fun invoke(): AgentsCheck = coroutineScope {
        // Sync config edits before inspecting anything.
        config.syncEdits()
        // Vendors without maintenance are dropped here, so they have no entry in the resulting
        // map. Each async task runs inside coroutineScope, so invoke does not return until every
        // task has finished.
        val vendors = catalog.vendors
            .mapNotNull { agent ->
                agent.maintenance?.let { maintenance -> async { agent.id to inspectReadably(maintenance) } }
            }
        // The managed agent is inspected while the vendor inspections run concurrently.
        val managed = managed()
        // Only an installed managed agent is checked for updates.
        val update = (managed as? AgentInstallation.Installed)?.let { checkForUpdate(it) }
        // toMap keeps the last entry when two vendors share an id. awaitAll rethrows the first
        // exception that is not a FailureException, and coroutineScope then cancels the remaining
        // tasks.
        AgentsCheck(managed = managed, update = update, vendors = vendors.awaitAll().toMap())
    }

    /**
     * Whether a newer agent build is available than the installed one. Null when the managed agent
     * has no lifecycle; [AgentUpdateAvailability.Unknown] when the check fails.
     */
    private suspend fun checkForUpdate(installed: AgentInstallation.Installed): AgentUpdateAvailability? {
        // An installed agent with no lifecycle yields a null update, which is not the same as
        // Unknown.
        val lifecycle = catalog.managed.lifecycle ?: return null
        return try {
            lifecycle.checkForUpdate(installed)
        } catch (e: FailureException) {
            AgentUpdateAvailability.Unknown(e.failure)
        }
    }
}

/**
 * Folds a failed inspection into [AgentInstallation.Unreadable] rather than throwing.
 */
private suspend fun inspectReadably(maintenance: AgentMaintenance): AgentInstallation =
    try {
        // Exceptions other than FailureException pass through unchanged.
        maintenance.inspect()
    } catch (e: FailureException) {
        AgentInstallation.Unreadable(e.failure)
    }
