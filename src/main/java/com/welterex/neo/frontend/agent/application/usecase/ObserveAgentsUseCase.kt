/*
 * Exposes three state flows as a single stream of snapshots, plus a one-shot read of their present
 * values.
 */
package com.welterex.neo.frontend.agent.application.usecase

import com.welterex.neo.agent.maintenance.operation.AgentOperationStatus
import com.welterex.neo.frontend.agent.domain.model.AgentAvailability
import com.welterex.neo.frontend.agent.presentation.state.AgentListState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

/**
 * Observes the agent-selector domain state (availabilities, list state, operation)
 * as one [AgentsSnapshot]. [current] is the non-reactive mirror of the same state.
 */
class ObserveAgentsUseCase(
    private val agents: StateFlow<List<AgentAvailability>>,
    private val list: StateFlow<AgentListState>,
    private val operation: StateFlow<AgentOperationStatus>,
) {
    /** Non-reactive mirror of the current domain state. */
    fun current(): AgentsSnapshot = AgentsSnapshot(agents.value, list.value, operation.value)

    /**
     * combine waits for a value from every flow, which StateFlows supply at once, then emits a new
     * snapshot whenever any of the three changes, pairing it with the latest values of the other
     * two.
     */
    operator fun invoke(): Flow<AgentsSnapshot> =
        combine(agents, list, operation) { a, l, o -> AgentsSnapshot(a, l, o) }
}
