/*
 * Turns plan-step screen actions into onboarding-flow changes, payment calls, account operations
 * or one-shot effects, and exposes UI state built from the onboarding observation and the payment
 * status. The state starts eagerly with a value mapped from the current snapshot, so readers
 * always have one. `dispatch` first records telemetry, then drops everything unless the flow is on
 * the plan step. It then reads one snapshot and its access status, and every branch decides from
 * those.
 */
package com.welterex.neo.frontend.onboarding.presentation.viewmodel

import com.welterex.neo.account.OutboundPlace
import com.welterex.neo.account.free
import com.welterex.neo.account.selectable
import com.welterex.neo.frontend.account.application.usecase.AccountActionUseCases
import com.welterex.neo.frontend.account.presentation.action.AccountAction
import com.welterex.neo.frontend.onboarding.application.service.OnboardingFlowManager
import com.welterex.neo.frontend.onboarding.application.service.PaymentCheckManager
import com.welterex.neo.frontend.onboarding.application.usecase.ObserveOnboardingUseCase
import com.welterex.neo.frontend.onboarding.domain.model.AccessPolicy
import com.welterex.neo.frontend.onboarding.domain.model.AccessStatus
import com.welterex.neo.frontend.onboarding.domain.model.StepId
import com.welterex.neo.frontend.onboarding.presentation.action.PlanStepAction
import com.welterex.neo.frontend.onboarding.presentation.effect.OnboardingEffect
import com.welterex.neo.frontend.onboarding.presentation.effect.toOnboardingEffect
import com.welterex.neo.frontend.onboarding.presentation.mapper.PlanStepMapper
import com.welterex.neo.frontend.onboarding.presentation.state.PlanStepUiState
import com.welterex.neo.frontend.telemetry.ControlTelemetry
import com.welterex.neo.telemetry.OccurrenceKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * The plan step's presentation logic: subscribe to onboarding state, react to user actions, and emit
 * one-shot navigation effects. Immediate choices move the onboarding flow; account actions are handed to
 * the account use cases. The scope and dependencies are passed in.
 */
class PlanStepViewModel(
    private val scope: CoroutineScope,
    private val observe: ObserveOnboardingUseCase,
    private val payment: PaymentCheckManager,
    private val flow: OnboardingFlowManager,
    private val account: AccountActionUseCases,
    brand: String,
    private val controlTelemetry: ControlTelemetry,
) {
    /**
     * Buffered, so `trySend` from `dispatch` and from account callbacks never suspends;
     * `receiveAsFlow` delivers each effect to only one collector.
     */
    private val effectChannel = Channel<OnboardingEffect>(Channel.BUFFERED)

    /** One-shot navigation signals — see [OnboardingEffect]. */
    val effects: Flow<OnboardingEffect> = effectChannel.receiveAsFlow()

    /** The plan step's UI state, derived from the onboarding snapshot plus the payment verification. */
    val uiState: StateFlow<PlanStepUiState> =
        combine(observe(), payment.status) { snapshot, check -> PlanStepMapper.map(snapshot, check, brand) }
            .stateIn(scope, SharingStarted.Eagerly, PlanStepMapper.map(observe.current(), payment.status.value, brand))

    /** Route a screen [action] into either a domain mutation or a presentation effect. */
    fun dispatch(action: PlanStepAction) {
        val control = action.control
        if (control != null) {
            // Telemetry is recorded before the step guard, so taps that the guard ignores are
            // still counted.
            controlTelemetry.interacted(control, OccurrenceKind.USER_ACTION)
        }

        if (!flow.state.value.isOn(StepId.PLAN)) return // stray tap outside the plan step: ignore.

        val snapshot = observe.current() // read the current snapshot at dispatch time
        // Access is computed once from the same snapshot the branches read, so the checks and the
        // catalog lookup agree even if the state changes meanwhile.
        val access = AccessPolicy.status(snapshot)

        when (action) {
            is PlanStepAction.SelectPlan -> {
                // Plan selection only applies while access is not covered; otherwise nothing is touched.
                if (access != AccessStatus.NotCovered) {
                    return
                }
                // Re-read the catalog from the current snapshot. A plan that is unknown or not selectable is a
                // no-op, before any mutation.
                val plan = snapshot.catalog?.plans?.firstOrNull { it.id == action.id && it.selectable } ?: return
                // The running payment check is stopped only after the plan is validated, so an
                // ignored selection leaves it running.
                payment.stop()
                flow.selectPlan(if (plan.free) null else plan.id) // a free plan selects no paid plan id.
            }
            PlanStepAction.Continue -> {
                // Continue when covered, or when not covered and no plan has been selected (skip).
                val skip = access == AccessStatus.NotCovered && snapshot.plan == null
                // For example, NotCovered with a plan already selected does nothing here; any
                // status other than Covered or NotCovered also does nothing.
                if (access is AccessStatus.Covered || skip) flow.continuePlan()
            }
            // Only a non-null result from `pay` opens the account page; if the channel is full or
            // closed, `trySend` drops the effect without error.
            PlanStepAction.Pay -> payment.pay(scope)?.let { effectChannel.trySend(OnboardingEffect.OpenAccountPage(it)) }
            PlanStepAction.RefreshPayment -> payment.refresh(scope)
            // These go through the same account path as Account actions, with fixed outbound
            // places and no second telemetry call.
            PlanStepAction.ChangePlan -> run(AccountAction.ManageAccount(OutboundPlace.ACCESS_CHANGE_PLAN))
            PlanStepAction.ComparePlans -> run(AccountAction.ComparePlans(OutboundPlace.ONBOARDING_PLANS))
            is PlanStepAction.Account -> {
                // The wrapped account action's own control is recorded here, separately from any
                // control on the outer action logged at the top.
                controlTelemetry.interacted(action.action.control, OccurrenceKind.USER_ACTION)
                run(action.action)
            }
        }
    }

    private fun run(action: AccountAction) {
        // The callback returns whether the effect was queued, so `perform` learns when delivery
        // failed.
        account.perform(action) { outcome -> effectChannel.trySend(outcome.toOnboardingEffect()).isSuccess }
    }
}
