/*
 * Holds one reading of availabilities, list state and operation status, and answers lookups and
 * selectability against that reading.
 */
package com.welterex.neo.frontend.agent.application.usecase

import com.welterex.neo.agent.maintenance.operation.AgentOperationStatus
import com.welterex.neo.frontend.agent.domain.model.AgentAvailability
import com.welterex.neo.frontend.agent.domain.model.AgentsRefreshStatus
import com.welterex.neo.frontend.agent.domain.model.holdsSlot
import com.welterex.neo.frontend.agent.presentation.state.AgentListState

/** Availabilities combined with list/op state, plus their derived flags. */
data class AgentsSnapshot(
    val agents: List<AgentAvailability>,
    val list: AgentListState,
    val operation: AgentOperationStatus,
) {
    val refresh: AgentsRefreshStatus get() = list.refresh
    /**
     * Returns the first agent with that id; a null id never matches, since agent ids are non-null.
     */
    fun find(id: String?): AgentAvailability? = agents.firstOrNull { it.id == id }
    /**
     * Even a selectable agent is refused while the operation holds the slot.
     */
    fun isSelectable(agent: AgentAvailability): Boolean = agent.selectable && !operation.holdsSlot
}
