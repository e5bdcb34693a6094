/*
 * Drives the onboarding welcome flow by mapping observed onboarding state into UI state and
 * forwarding session changes to the flow manager. start reserves a claim under the lock, asks the
 * mark store on the io dispatcher whether a welcome case is due, and emits a reveal only if the
 * flow opened. Once disposed, every entry point that checks the flag does nothing.
 */
package com.welterex.neo.frontend.onboarding.presentation.viewmodel

import com.welterex.neo.account.SessionStatus
import com.welterex.neo.frontend.onboarding.application.service.OnboardingFlowManager
import com.welterex.neo.frontend.onboarding.application.service.OnboardingMarkStore
import com.welterex.neo.frontend.onboarding.application.usecase.ObserveOnboardingUseCase
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingClaim
import com.welterex.neo.frontend.onboarding.domain.model.WelcomeCase
import com.welterex.neo.frontend.onboarding.presentation.action.OnboardingAction
import com.welterex.neo.frontend.onboarding.presentation.mapper.RailMapper
import com.welterex.neo.frontend.onboarding.presentation.state.OnboardingUiState
import com.welterex.neo.frontend.telemetry.ControlTelemetry
import com.welterex.neo.telemetry.OccurrenceKind
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public class OnboardingViewModel(
    private val scope: CoroutineScope,
    private val flow: OnboardingFlowManager,
    private val marks: OnboardingMarkStore,
    observe: ObserveOnboardingUseCase,
    private val brand: String,
    private val io: CoroutineDispatcher,
    private val controlTelemetry: ControlTelemetry,
) {
    private val lock = Any()
    private var started: Boolean = false
    private var disposed: Boolean = false
    /**
     * Buffered so that trySend in reveal can queue reveals before anyone collects them.
     */
    private val revealChannel: Channel<Unit> = Channel(Channel.Factory.BUFFERED)

    public val uiState: StateFlow<OnboardingUiState> = observe()
        .map { RailMapper.map(it, brand) }
        .stateIn(scope, SharingStarted.Eagerly, RailMapper.map(observe.current(), brand))

    public val reveals: Flow<Unit> = revealChannel.receiveAsFlow()

    init {
        scope.launch {
            // Because of distinctUntilChanged, only session transitions reach accountChanged; any
            // status other than SignedIn sends a null identity.
            observe().map { it.account.session }.distinctUntilChanged().collect { flow.accountChanged((it as? SessionStatus.SignedIn)?.identity()) }
        }
    }

    public fun start() {
        val claim = synchronized(lock) {
            // This return leaves start itself, so a second call, or a call after dispose, never
            // reserves a claim.
            if (started || disposed) return
            started = true
            flow.reserveClaim()
        }
        if (!claim) return
        scope.launch {
            var owned: WelcomeCase? = null
            try {
                // A result that is not Due, or a thrown exception, leaves owned null.
                owned = (withContext(io) { marks.claim() } as? OnboardingClaim.Due)?.case
            } finally {
                // Re-checked here because dispose may run while marks.claim is suspended.
                val alive = synchronized(lock) { !disposed }
                // settleClaim(owned) runs only while alive; open also needs it to return true and
                // a non-null case.
                val open = alive && flow.settleClaim(owned) && owned != null
                // Release the reserved claim unless the welcome flow actually opened
                if (!open) flow.settleClaim(null)
                if (open) reveal()
            }
        }
    }

    public fun rerun() {
        val ok = synchronized(lock) {
            // Setting started makes any later start() a no-op.
            started = true
            !disposed && flow.begin(WelcomeCase.RERUN)
        }
        if (ok) reveal()
    }

    public fun dispatch(action: OnboardingAction) {
        controlTelemetry.interacted(action.control, OccurrenceKind.USER_ACTION)
        when (action) {
            OnboardingAction.Back -> flow.back()
            is OnboardingAction.JumpTo -> flow.jumpTo(action.step)
        }
    }

    public fun dispose() {
        synchronized(lock) {
            if (disposed) return
            disposed = true
        }
        // Releases any reserved claim outside the lock before closing the flow.
        flow.settleClaim(null)
        flow.close()
    }

    private fun reveal() {
        revealChannel.trySend(Unit)
    }
}
