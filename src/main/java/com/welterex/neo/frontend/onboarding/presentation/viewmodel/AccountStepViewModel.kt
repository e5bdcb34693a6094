/*
 * Turns the onboarding snapshot and a local token-route flag into account-step UI state, and
 * confirms an identity with the flow manager. Confirmation happens either when a new sign-in
 * appears while the step is active, or when the user presses continue. The tokenRoute flag is
 * shared by the state mapping, the step watcher and dispatch, so every change to it re-emits UI
 * state. Account actions run through the account use cases, and their outcomes are forwarded as
 * one-shot effects.
 */
package com.welterex.neo.frontend.onboarding.presentation.viewmodel

import com.welterex.neo.account.SessionStatus
import com.welterex.neo.frontend.account.application.usecase.AccountActionUseCases
import com.welterex.neo.frontend.account.presentation.action.AccountAction
import com.welterex.neo.frontend.onboarding.application.service.OnboardingFlowManager
import com.welterex.neo.frontend.onboarding.application.usecase.ObserveOnboardingUseCase
import com.welterex.neo.frontend.onboarding.domain.model.Identity
import com.welterex.neo.frontend.onboarding.domain.model.StepId
import com.welterex.neo.frontend.onboarding.presentation.action.AccountStepAction
import com.welterex.neo.frontend.onboarding.presentation.effect.OnboardingEffect
import com.welterex.neo.frontend.onboarding.presentation.effect.toOnboardingEffect
import com.welterex.neo.frontend.onboarding.presentation.mapper.AccountStepMapper
import com.welterex.neo.frontend.onboarding.presentation.state.AccountStepUiState
import com.welterex.neo.frontend.telemetry.ControlTelemetry
import com.welterex.neo.telemetry.OccurrenceKind

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Drives the account step of onboarding: maps the onboarding snapshot and the
 * token route to [AccountStepUiState] and confirms the chosen identity.
 */
class AccountStepViewModel(
    scope: CoroutineScope,
    private val observe: ObserveOnboardingUseCase,
    private val flow: OnboardingFlowManager,
    private val account: AccountActionUseCases,
    private val brand: String,
    private val controlTelemetry: ControlTelemetry
) {

    // True when the user proceeds with the offline token instead of a signed-in account.
    private val tokenRoute = MutableStateFlow(false)

    /**
     * A buffered channel lets the outcome callbacks use trySend without suspending, and
     * receiveAsFlow hands each effect to only one collector.
     */
    private val effectChannel = Channel<OnboardingEffect>(Channel.BUFFERED)
    val effects: Flow<OnboardingEffect> = effectChannel.receiveAsFlow()

    /**
     * Eager sharing with an initial value built from observe.current() means uiState holds a
     * mapped state before anything collects it. It is recomputed on every snapshot or tokenRoute
     * change.
     */
    val uiState: StateFlow<AccountStepUiState> = observe()
        .combine(tokenRoute) { s, token -> AccountStepMapper.map(s, token, brand) }
        .stateIn(scope, SharingStarted.Eagerly, AccountStepMapper.map(observe.current(), tokenRoute.value, brand))

    init {
        // While on the account step, wait for the next sign-in and confirm it unless the token route is chosen.
        flow.whileOn(scope, StepId.ACCOUNT) { choices ->
            val s = observe.current()
            // The token route is preselected when the chosen identity is the offline token, or
            // when the app is offline with no sign-in but an offline account exists; for example,
            // offline true, signedIn null and account.offline set gives true.
            tokenRoute.value =
                choices.identity == Identity.OfflineToken ||
                    (s.offline && s.signedIn == null && s.account.offline != null)
            // drop(1) skips the sign-in current at entry, so only a later change counts.
            // filterNotNull ignores sign-outs, and first suspends until a sign-in arrives.
            val signed = observe().map { it.signedIn }.distinctUntilChanged().drop(1)
                .filterNotNull().first()
            // tokenRoute is read after the wait, so choosing the token route in the meantime stops
            // the confirmation.
            if (!tokenRoute.value) flow.confirmIdentity(signed.identity())
        }
    }

    fun dispatch(action: AccountStepAction) {
        action.control?.let { controlTelemetry.interacted(it, OccurrenceKind.USER_ACTION) }
        // Telemetry is recorded before this guard, so interactions are logged even when the
        // account step is not active.
        if (flow.state.value.isOn(StepId.ACCOUNT).not()) return
        val s = observe.current()
        when (action) {
            AccountStepAction.Continue ->
                if (tokenRoute.value) {
                    // On the token route with an invalid offline token, Continue does nothing; the
                    // same is true off the token route with no signed-in session.
                    if (s.validOfflineToken) flow.confirmIdentity(Identity.OfflineToken)
                } else {
                    s.signedIn?.let { flow.confirmIdentity(it.identity()) }
                }
            AccountStepAction.UseAnotherAccount ->
                account.switchAccount { outcome -> effectChannel.trySend(outcome.toOnboardingEffect()).isSuccess }
            AccountStepAction.UseOfflineToken -> if (s.account.offline != null) tokenRoute.value = true
            AccountStepAction.UseAccount -> tokenRoute.value = false
            is AccountStepAction.Account -> {
                controlTelemetry.interacted(action.action.control, OccurrenceKind.USER_ACTION)
                run(action.action)
            }
        }
    }

    private fun run(action: AccountAction) {
        account.perform(action) { outcome -> effectChannel.trySend(outcome.toOnboardingEffect()).isSuccess }
    }
}

/**
 * Builds an account identity from the session's user and accountId, with null as the third
 * argument.
 */
fun SessionStatus.SignedIn.identity(): Identity.Account = Identity.Account(
    user,
    accountId,
)
