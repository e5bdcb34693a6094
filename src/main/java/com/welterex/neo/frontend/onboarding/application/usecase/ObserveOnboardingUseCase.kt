/*
 * Merges account, connectivity, onboarding-flow state, agents and the offline-token entry into one
 * OnboardingSnapshot. The same data is available as a live stream or as a single synchronous read.
 * Both paths build the result through snapshot, so they always map the inputs the same way. The
 * mapping context is read from the account use case each time a snapshot is built. It is not one
 * of the combined flows, so a change to it alone never triggers an emission.
 */
package com.welterex.neo.frontend.onboarding.application.usecase

import com.welterex.neo.account.ConnectivityStatus
import com.welterex.neo.frontend.account.application.usecase.AccountSnapshot
import com.welterex.neo.frontend.account.application.usecase.ObserveAccountUseCase
import com.welterex.neo.frontend.account.domain.model.OfflineTokenEntry
import com.welterex.neo.frontend.agent.application.usecase.AgentsSnapshot
import com.welterex.neo.frontend.agent.application.usecase.ObserveAgentsUseCase
import com.welterex.neo.frontend.onboarding.application.service.OnboardingFlowManager
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingSnapshot
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

public class ObserveOnboardingUseCase(
    private val account: ObserveAccountUseCase,
    private val connectivity: StateFlow<ConnectivityStatus>,
    private val flow: OnboardingFlowManager,
    private val agents: ObserveAgentsUseCase,
    private val entry: StateFlow<OfflineTokenEntry>,
    private val managedId: String,
) {
    /**
     * Through combine, nothing is emitted until each of the five flows has produced a value. After
     * that, any change re-emits with the latest value of all five.
     */
    public operator fun invoke(): Flow<OnboardingSnapshot> = combine(
        account(),
        connectivity,
        flow.state,
        agents(),
        entry,
        ::snapshot,
    )

    /**
     * Reads the current value of every source without suspending, for callers that need a snapshot
     * outside a collector.
     */
    public fun current(): OnboardingSnapshot = snapshot(
        account = account.current(),
        connectivity = connectivity.value,
        state = flow.state.value,
        agents = agents.current(),
        entry = entry.value,
    )

    /**
     * The account parameter shadows the field, which is why the mapping context is fetched through
     * this.account. The agent for managedId is looked up in the agents snapshot being mapped.
     */
    private fun snapshot(
        account: AccountSnapshot,
        connectivity: ConnectivityStatus,
        state: OnboardingState,
        agents: AgentsSnapshot,
        entry: OfflineTokenEntry,
    ): OnboardingSnapshot = OnboardingSnapshot(
        account,
        connectivity,
        state,
        agents.operation,
        agents.find(managedId),
        entry,
        this.account.mappingContext(),
        agents.list.setupFailure,
    )
}
