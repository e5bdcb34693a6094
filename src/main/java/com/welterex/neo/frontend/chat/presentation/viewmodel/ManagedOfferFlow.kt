/*
 * Projects each agent list state onto its managed offer; nothing is filtered, so a null offer and
 * repeated equal offers all pass downstream.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.agent.presentation.state.AgentListState
import com.welterex.neo.frontend.agent.presentation.state.ManagedAgentOffer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ManagedOfferFlow(
    private val upstream: Flow<AgentListState>,
) : Flow<ManagedAgentOffer?> {
    override suspend fun collect(collector: FlowCollector<ManagedAgentOffer?>) {
        // Every collect call wraps the subscriber in a fresh collector, so each subscriber runs
        // the upstream on its own.
        upstream.collect(ManagedOfferFlowCollector(downstream = collector))
    }
}
