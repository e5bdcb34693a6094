/*
 * Keeps the onboarding flow as one immutable OnboardingState in a StateFlow, and changes it only
 * through small guarded transitions. Each public mutator passes a lambda to transition, which
 * returns a new state or null to reject the call. Under a lock, transition publishes the new state
 * and reports the old and new pair to the callback. A claim goes reserveClaim then settleClaim,
 * while begin opens a run directly. A run walks through the account, plan and connect steps to
 * Finished. whileOn and launchOn watch the same flow to start and cancel coroutine work tied to a
 * step.
 */
package com.welterex.neo.frontend.onboarding.application.service

import com.welterex.neo.account.PlanId
import com.welterex.neo.frontend.onboarding.domain.model.Identity
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingChoices
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingRun
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingState
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingStatus
import com.welterex.neo.frontend.onboarding.domain.model.StepId
import com.welterex.neo.frontend.onboarding.domain.model.WelcomeCase
import com.welterex.neo.frontend.onboarding.domain.model.isActive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Drives the first-run onboarding flow: which step is on screen and for which
 * identity, independent of any UI.
 *
 * It owns the step transitions only; identity, plan and readiness are supplied
 * by its callers.
 *
 * The UI binds with [whileOn]/[launchOn]: [whileOn] restarts a block whenever the
 * step's choices change and stops it when the step turns off, [launchOn] runs a
 * one-shot block that is cancelled when the state leaves the step.
 */
class OnboardingFlowManager(
    private val transitioned: (OnboardingState, OnboardingState) -> Unit = { _, _ -> },
) {
    // Makes every read-change-publish-notify sequence atomic, so two concurrent calls cannot both
    // build on the same previous state.
    private val lock = Any()
    // Generation counter for runs, bumped only inside opened and so only under the lock; the first
    // run opened gets generation 1.
    private var runs = 0

    // Written only inside transition; readers see it through state.
    private val mutableState = MutableStateFlow(OnboardingState())
    val state: StateFlow<OnboardingState> = mutableState.asStateFlow()

    /**
     * Runs [work] in [scope] with the current choices while [step] is on.
     * Whenever those choices change, or the step turns off, a running block is
     * cancelled and, if the step is still on, started again with the new choices.
     */
    fun whileOn(scope: CoroutineScope, step: StepId, work: suspend CoroutineScope.(OnboardingChoices) -> Unit): Job =
        scope.launch {
            // Maps each state to the step's choices, or to null when the step is off.
            // distinctUntilChanged keeps an unchanged choice from restarting work. collectLatest
            // cancels the running block on each new value. For example, if choices go from A to B,
            // the A block is cancelled and a B block starts; if the step turns off, null arrives
            // and the block is only cancelled. coroutineScope makes that cancellation reach any
            // children the block launched.
            state
                .map { if (it.isOn(step)) it.choices else null }
                .distinctUntilChanged()
                .collectLatest { choices -> if (choices != null) coroutineScope { work(choices) } }
        }

    /**
     * One-shot companion to [whileOn]: if [step] is on now, runs [work] once,
     * started undispatched, and cancels it as soon as the state leaves [step].
     * Returns null without running anything when [step] is not on.
     */
    fun launchOn(scope: CoroutineScope, step: StepId, work: suspend CoroutineScope.() -> Unit): Job? {
        // Checked against the current value only, so a step that turns on later does not start
        // this work.
        if (!state.value.isOn(step)) return null
        // Undispatched start runs the body on the caller's thread until its first suspension, so
        // the leave-watcher is subscribed before launchOn returns.
        return scope.launch(start = CoroutineStart.UNDISPATCHED) {
            coroutineScope {
                val left = launch {
                    // StateFlow.first checks the current value first, so a state that already left
                    // the step between the check and here cancels the work at once.
                    state.first { s -> !s.isOn(step) }
                    // Cancelling the enclosing scope cancels work as well as this watcher.
                    this@coroutineScope.cancel()
                }
                try {
                    work()
                } finally {
                    // Without this, coroutineScope would wait on the watcher indefinitely after
                    // work ends normally.
                    left.cancel()
                }
            }
        }
    }

    /**
     * Moves the status to [OnboardingStatus.Claiming]. Only possible from
     * [OnboardingStatus.Hidden]; returns false otherwise.
     */
    fun reserveClaim(): Boolean = transition { state ->
        state.copy(status = OnboardingStatus.Claiming).takeIf { state.status == OnboardingStatus.Hidden }
    }

    /**
     * Settles a reserved claim: a non-null [case] starts a run on the account step,
     * null resets to a fresh state. Only possible while claiming.
     */
    fun settleClaim(case: WelcomeCase?): Boolean = transition { state ->
        when {
            // Also rejects a second settle, since the first one leaves Claiming.
            state.status != OnboardingStatus.Claiming -> null
            // A settled case starts a fresh run with a new generation, dropping any earlier
            // identity, plan and done steps.
            case != null -> opened(case)
            else -> OnboardingState()
        }
    }

    /**
     * Starts a new run for [case] on the account step, replacing whatever is shown.
     * Always accepted.
     */
    fun begin(case: WelcomeCase): Boolean = transition { _ -> opened(case) }

    /** Resets to a fresh state with nothing chosen; returns false if already there. */
    fun close(): Boolean = transition { state ->
        OnboardingState().takeIf { state != it }
    }

    /** Steps back one step, keeps what was chosen. */
    fun back(): Boolean = transition { state ->
        val current = currentStep(state) ?: return@transition null
        // On the first entry, the index is -1, so getOrNull yields null and the call is rejected;
        // doneSteps is left untouched.
        val previous = StepId.entries.getOrNull(current.ordinal - 1) ?: return@transition null
        state.copy(status = OnboardingStatus.Step(previous))
    }

    /**
     * Moves the step onto [target]. Only reaches a step the run has come to
     * (current or done); nothing can skip an unattempted step.
     */
    fun jumpTo(target: StepId): Boolean = transition { state ->
        val current = currentStep(state) ?: return@transition null
        val next = state.copy(status = OnboardingStatus.Step(target))
        // Jumping to the current step is accepted and republishes an equal state, so the callback
        // still fires.
        if (target == current || target in state.doneSteps) next else null
    }

    /**
     * Continues from the account step to the plan step. Confirming an identity
     * that differs from the stored one clears the plan and the [DEPENDENTS] steps.
     */
    fun confirmIdentity(identity: Identity): Boolean = transition { state ->
        if (currentStep(state) != StepId.ACCOUNT) return@transition null
        // Re-confirming the same identity keeps the chosen plan and any later done steps.
        val kept = if (identity == state.identity) {
            state
        } else {
            state.copy(identity = identity, plan = null, doneSteps = state.doneSteps - DEPENDENTS)
        }
        // Account is marked done either way, so jumpTo can return to it later.
        kept.copy(status = OnboardingStatus.Step(StepId.PLAN), doneSteps = kept.doneSteps + StepId.ACCOUNT)
    }

    /**
     * A new account was reported. While a run is active under a different stored
     * account, the run goes back to the account step with identity, plan and
     * done steps cleared.
     */
    fun accountChanged(identity: Identity.Account?): Boolean = transition { state ->
        val stored = state.identity as? Identity.Account ?: return@transition null
        // Rejected when the stored identity is not an account, the status is not active, or the
        // account is unchanged. A null report differs from any stored account and so resets the
        // run.
        if (!state.status.isActive() || identity == stored) return@transition null
        state.copy(
            status = OnboardingStatus.Step(StepId.ACCOUNT),
            identity = null,
            plan = null,
            doneSteps = emptySet(),
        )
    }

    /** Records [plan] on the plan step; changing it takes the connect step out of the done steps. */
    fun selectPlan(plan: PlanId?): Boolean = transition { state ->
        if (currentStep(state) != StepId.PLAN) return@transition null
        // Equality match: re-selecting the current plan returns the same state but still counts as
        // an accepted transition.
        when (plan) {
            state.plan -> state
            else -> state.copy(plan = plan, doneSteps = state.doneSteps - StepId.CONNECT)
        }
    }

    /** Continues from the plan step to connect. */
    fun continuePlan(): Boolean = transition { state ->
        if (currentStep(state) != StepId.PLAN) return@transition null
        state.copy(status = OnboardingStatus.Step(StepId.CONNECT), doneSteps = state.doneSteps + StepId.PLAN)
    }

    /** Marks the connect step done and finishes the run. */
    fun complete(): Boolean = transition { state ->
        when (currentStep(state)) {
            // Finishing is only reachable from connect; any other status, including an already
            // finished one, is rejected.
            StepId.CONNECT -> state.copy(
                status = OnboardingStatus.Finished,
                doneSteps = state.doneSteps + StepId.CONNECT,
            )
            else -> null
        }
    }

    // Builds a whole new state rather than copying, so nothing from a previous run survives.
    private fun opened(case: WelcomeCase): OnboardingState =
        OnboardingState(
            status = OnboardingStatus.Step(StepId.ACCOUNT),
            run = OnboardingRun(number = ++runs, case = case),
        )

    // Null for every non-step status, which makes all step-bound transitions reject there.
    private fun currentStep(state: OnboardingState): StepId? =
        (state.status as? OnboardingStatus.Step)?.current

    /**
     * Applies and announces one transition atomically: [transitioned] is called
     * under the lock with the previous and the new state.
     */
    private fun transition(change: (OnboardingState) -> OnboardingState?): Boolean =
        synchronized(lock) {
            val before = mutableState.value
            // A null from the change rejects the call without publishing or notifying.
            val after = change(before) ?: return false
            mutableState.value = after
            // Called inside the lock, so the callback receives transitions in exactly the order
            // they were applied.
            transitioned(before, after)
            true
        }

    private companion object {
        /** The steps that a changed identity leaves stale. */
        val DEPENDENTS = setOf(StepId.PLAN, StepId.CONNECT)
    }
}
