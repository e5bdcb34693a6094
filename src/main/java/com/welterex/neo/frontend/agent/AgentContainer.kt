/*
 * Gathers already-built Agent dependencies into one constructor-injected holder and keeps the
 * config-opening use case private, so outside callers reach it only through panel. The panel
 * object is created once, at construction, and forwards each port call straight to the shared
 * controller or to openConfig. Chat-side calls and direct refresh() calls therefore act on the
 * same controller state. No call order is needed beyond construction.
 */
package com.welterex.neo.frontend.agent

import com.welterex.neo.agent.maintenance.core.AddAgentUseCase
import com.welterex.neo.agent.maintenance.core.AgentCatalog
import com.welterex.neo.agent.maintenance.core.operation.AgentOperationUseCases
import com.welterex.neo.agent.maintenance.core.operation.ManagedAgentOperationManager
import com.welterex.neo.frontend.agent.application.OpenBackendConfigUseCase
import com.welterex.neo.frontend.agent.application.usecase.ObserveAgentsUseCase
import com.welterex.neo.frontend.agent.presentation.viewmodel.AgentManagementController
import com.welterex.neo.frontend.chat.application.port.AgentPanelPort

import kotlinx.coroutines.flow.Flow

/**
 * Holds the Agent surface's controller, its event flows, the managed
 * operation manager and use cases, and exposes [panel] as the narrow view
 * for the chat side.
 */
class AgentContainer(
    val controller: AgentManagementController,
    private val openConfig: OpenBackendConfigUseCase,
    val readyToConnect: Flow<String>,
    val updateOffers: Flow<Unit>,
    val operations: ManagedAgentOperationManager,
    val startOperation: AgentOperationUseCases,
    val catalog: AgentCatalog,
    val addAgent: AddAgentUseCase,
    val observe: ObserveAgentsUseCase,
) {
    /** Narrow view for the chat side; delegates to the controller and the config use case. */
    val panel: AgentPanelPort = object : AgentPanelPort {
        override fun refresh() {
            controller.refresh()
        }

        // Uses an expression body, so setUp returns whatever the controller's setUp returns.
        override fun setUp(backendId: String) = controller.setUp(backendId)

        override fun openBackendConfig() {
            openConfig()
        }
    }

    /** Re-reads the Agent cards through the controller. */
    fun refresh() {
        controller.refresh()
    }

}
