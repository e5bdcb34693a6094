/*
 * Assembles the agent-management feature for one workspace. create() wires the shared use cases
 * around a single AddAgentUseCase and AgentManagementController, starts background work on the
 * workspace lifetime scope, and returns everything in an AgentContainer. That work refreshes the
 * config file in the workspace on every config revision, optionally installs a missing agent and
 * optionally offers a managed-agent update. Update offers reach the UI through a conflated channel
 * exposed as a flow. All launched coroutines end when ctx.lifetime.scope is cancelled.
 */
package com.welterex.neo.frontend.agent

import com.welterex.neo.agent.maintenance.core.AddAgentUseCase
import com.welterex.neo.agent.maintenance.core.AgentCatalog
import com.welterex.neo.agent.maintenance.core.RefreshAgentsUseCase
import com.welterex.neo.agent.maintenance.core.config.SharedAgentConfigRepository
import com.welterex.neo.agent.maintenance.core.operation.AgentOperationUseCases
import com.welterex.neo.agent.maintenance.core.operation.ManagedAgentOperationManager
import com.welterex.neo.frontend.agent.application.ManagedAgentUpdateSession
import com.welterex.neo.frontend.agent.application.OpenBackendConfigUseCase
import com.welterex.neo.frontend.agent.application.usecase.ObserveAgentsUseCase
import com.welterex.neo.frontend.agent.domain.model.AgentStartupInstall
import com.welterex.neo.frontend.agent.domain.model.AgentUpdateOffer
import com.welterex.neo.frontend.agent.infrastructure.AgentEffectAdapter
import com.welterex.neo.frontend.agent.infrastructure.ManagedAgentUpdateNotifier
import com.welterex.neo.frontend.agent.presentation.viewmodel.AgentManagementController
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.plugin.backend.registry.descriptors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class AgentContainerFactory(
    private val ctx: WorkspaceContext,
    private val catalog: AgentCatalog,
    private val registry: BackendRegistry,
    private val updateSession: ManagedAgentUpdateSession,
    private val operations: ManagedAgentOperationManager,
    private val config: SharedAgentConfigRepository,
    private val startupInstall: AgentStartupInstall?,
    private val updateOffer: AgentUpdateOffer?,
    private val languages: UiLanguageStore,
) {
    /**
     * Conflated, so trySend never suspends or fails for lack of capacity, and offers still pending
     * merge into one signal; receiveAsFlow hands each signal to only one collector.
     */
    private val updateOffers = Channel<Unit>(Channel.CONFLATED)

    /**
     * The same addAgents instance goes to the operation use cases, the controller and the
     * container, so every entry point adds agents through one object. effects.start runs before
     * the return, so the adapter is already started when the caller receives the container.
     */
    fun create(): AgentContainer {
        val addAgents = AddAgentUseCase(config, registry)
        val operationUseCases = AgentOperationUseCases(operations, catalog.managed, addAgents)
        val controller = AgentManagementController(
            scope = ctx.lifetime.scope,
            catalog = catalog,
            registry = registry,
            config = config,
            startOperation = operationUseCases,
            operationManager = operations,
            refreshAgents = RefreshAgentsUseCase(catalog, config, registry),
            addAgent = addAgents,
        )
        refreshWorkspaceOnConfigChange()
        installMissingAgent(operationUseCases)
        offerManagedAgentUpdate(catalog, controller)
        val configUseCase = OpenBackendConfigUseCase(ctx.lifetime.scope, config, ctx.workspace)
        val effects = AgentEffectAdapter(controller.effects, configUseCase, ctx.browser)
        effects.start(ctx.lifetime.scope)
        val observeAgents = ObserveAgentsUseCase(controller.agents, controller.state, operations.status)
        return AgentContainer(
            controller = controller,
            openConfig = configUseCase,
            readyToConnect = effects.readyToConnect,
            updateOffers = updateOffers.receiveAsFlow(),
            operations = operations,
            startOperation = operationUseCases,
            catalog = catalog,
            addAgent = addAgents,
            observe = observeAgents,
        )
    }

    /**
     * Collects config.revision for as long as the workspace scope lives. Each emitted revision
     * makes the workspace refresh the path that getConfigFile returns at that moment.
     */
    private fun refreshWorkspaceOnConfigChange() {
        ctx.lifetime.scope.launch {
            config.revision.collect { ctx.workspace.refreshPath(config.configFile) }
        }
    }

    /**
     * The startupInstall value serves only as an on/off switch. When it is present, installation
     * runs on Dispatchers.IO, off the calling thread.
     */
    private fun installMissingAgent(operations: AgentOperationUseCases) {
        if (startupInstall == null) return
        ctx.lifetime.scope.launch(Dispatchers.IO) {
            updateSession.installMissing(operations)
        }
    }

    /**
     * Returns without doing anything when there is no update offer or the managed agent has no
     * lifecycle.
     */
    private fun offerManagedAgentUpdate(catalog: AgentCatalog, controller: AgentManagementController) {
        if (updateOffer == null) return
        val managed = catalog.managed
        val lifecycle = managed.lifecycle ?: return
        ctx.lifetime.scope.launch(Dispatchers.IO) {
            // configured reads registry.catalog.value each time it is invoked, so it
            // reflects the registry when the session checks it, not when this coroutine was
            // launched.
            updateSession.offer(
                configured = { registry.catalog.value.descriptors.any { it.id == managed.id } },
                lifecycle = lifecycle,
                port = ManagedAgentUpdateNotifier(ctx.attention, managed.name, languages::resolve),
            ) {
                // The completion callback signals the UI first, then launches refreshAndUpdate on
                // the lifetime scope instead of running it inline inside the IO coroutine.
                updateOffers.trySend(Unit)
                ctx.lifetime.scope.launch { controller.refreshAndUpdate() }
            }
        }
    }
}
