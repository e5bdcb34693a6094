/*
 * Receives agent list states and forwards each one's managed offer, null included, to the wrapped
 * collector, suspending until that collector has handled it.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.agent.presentation.state.AgentListState
import com.welterex.neo.frontend.agent.presentation.state.ManagedAgentOffer
import kotlinx.coroutines.flow.FlowCollector

class ManagedOfferFlowCollector(
    private val downstream: FlowCollector<ManagedAgentOffer?>,
) : FlowCollector<AgentListState> {
    override suspend fun emit(value: AgentListState) {
        downstream.emit(value.managedOffer)
    }
}
