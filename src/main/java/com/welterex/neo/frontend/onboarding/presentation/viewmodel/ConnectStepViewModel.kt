/*
 * Drives the onboarding connect step by merging the onboarding snapshot with session status into
 * UI state. While the step is active, it starts agent setup if needed and runs a session keyed to
 * the current coverage. It completes the step once that session is ready. A coverage change
 * cancels and restarts the session, and a UI retry either restarts a failed session or reruns
 * setup, depending on whether the agent is ready.
 */
package com.welterex.neo.frontend.onboarding.presentation.viewmodel

import com.welterex.neo.agent.maintenance.operation.AgentOperationStatus
import com.welterex.neo.frontend.onboarding.application.service.ConnectSessionStatus
import com.welterex.neo.frontend.onboarding.application.service.OnboardingFlowManager
import com.welterex.neo.frontend.onboarding.application.service.OnboardingSessionManager
import com.welterex.neo.frontend.onboarding.application.usecase.ObserveOnboardingUseCase
import com.welterex.neo.frontend.onboarding.domain.model.AccessPolicy
import com.welterex.neo.frontend.onboarding.domain.model.AccessStatus
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingSnapshot
import com.welterex.neo.frontend.onboarding.domain.model.StepId
import com.welterex.neo.frontend.onboarding.presentation.action.ConnectStepAction
import com.welterex.neo.frontend.onboarding.presentation.mapper.ConnectStepMapper
import com.welterex.neo.frontend.onboarding.presentation.state.ConnectStepUiState
import com.welterex.neo.frontend.telemetry.ControlTelemetry
import com.welterex.neo.telemetry.OccurrenceKind

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ConnectStepViewModel(
    scope: CoroutineScope,
    private val observe: ObserveOnboardingUseCase,
    private val sessions: OnboardingSessionManager,
    private val flow: OnboardingFlowManager,
    private val setUpAgent: () -> Unit,
    private val agentId: String,
    brand: String,
    private val controlTelemetry: ControlTelemetry,
) {
    /**
     * The seed is mapped from current values, so collectors get a valid state before either flow
     * emits.
     */
    val uiState: StateFlow<ConnectStepUiState> = combine(observe(), sessions.status) { snapshot, session ->
        ConnectStepMapper.map(snapshot, session, brand)
    }.stateIn(
        scope,
        SharingStarted.Eagerly,
        ConnectStepMapper.map(observe.current(), sessions.status.value, brand),
    )

    init {
        flow.whileOn(scope, StepId.CONNECT) {
            // Setup is started only when the step is entered and the agent is not yet ready.
            if (!observe.current().agentReady) setUpAgent()
            // Restart the session whenever the known coverage changes; unknown coverage waits.
            observe().map(::coverage).distinctUntilChanged().collectLatest { covered ->
                if (covered == null) return@collectLatest
                // Both children share this scope, so when collectLatest cancels on a new coverage
                // value, the waiter and the session stop together.
                coroutineScope {
                    launch { finishWhenReady(covered) }
                    sessions.runUntilCancelled(agentId, covered)
                }
            }
        }
    }

    // Completes the step once the session is ready and the coverage it was started with still holds.
    private suspend fun finishWhenReady(covered: Boolean) {
        sessions.status.first { it == ConnectSessionStatus.Ready }
        // Coverage may have changed while waiting; if the session started with true but coverage
        // is now false, completion is skipped.
        if (coverage(observe.current()) == covered) flow.complete()
    }

    /**
     * Null means undecided (agent not ready, or access still loading or unavailable), and the init
     * collector skips it. Only Covered and NotCovered yield true or false.
     */
    private fun coverage(snapshot: OnboardingSnapshot): Boolean? =
        when {
            !snapshot.agentReady -> null
            else -> when (val status = AccessPolicy.status(snapshot)) {
                is AccessStatus.Covered -> true
                AccessStatus.NotCovered -> false
                AccessStatus.Loading,
                is AccessStatus.Unavailable,
                -> null
            }
        }

    fun dispatch(action: ConnectStepAction) {
        // Every tap is recorded, even when the step is inactive, because the isOn check comes
        // after.
        controlTelemetry.interacted(action.control, OccurrenceKind.USER_ACTION)
        if (!flow.state.value.isOn(StepId.CONNECT)) return
        when (action) {
            ConnectStepAction.Retry ->
                if (observe.current().agentReady) {
                    retrySession()
                } else {
                    retryInstall()
                }
        }
    }

    private fun retrySession() {
        // Only a Failed session is restarted, so retries while connecting or ready do nothing.
        if (sessions.status.value is ConnectSessionStatus.Failed) sessions.restart()
    }

    private fun retryInstall() {
        // This prevents a second setup from starting while one is still Running.
        if (observe.current().operation !is AgentOperationStatus.Running) {
            setUpAgent()
        }
    }
}
