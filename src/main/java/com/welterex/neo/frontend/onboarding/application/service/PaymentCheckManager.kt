/*
 * Runs a time-limited wait for a paid plan to become active during onboarding and publishes its
 * progress as a state flow. The pay, refresh and check methods all lead to one job launched on the
 * plan step, which keeps a fast details window open while it waits. The Checking status acts as
 * the guard that stops a second check from starting.
 */
package com.welterex.neo.frontend.onboarding.application.service

import com.welterex.neo.account.AccountDetailsRepository
import com.welterex.neo.account.OutboundLinkProvider
import com.welterex.neo.account.OutboundPlace
import com.welterex.neo.account.free
import com.welterex.neo.failure.AccountFailures
import com.welterex.neo.failure.Failure
import com.welterex.neo.frontend.onboarding.application.usecase.ObserveOnboardingUseCase
import com.welterex.neo.frontend.onboarding.domain.model.AccessPolicy
import com.welterex.neo.frontend.onboarding.domain.model.AccessStatus
import com.welterex.neo.frontend.onboarding.domain.model.StepId
import java.net.URI
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Drives the plan-activation (payment) check of onboarding.
 */
class PaymentCheckManager(
    private val observe: ObserveOnboardingUseCase,
    private val details: AccountDetailsRepository,
    private val links: OutboundLinkProvider,
    private val flow: OnboardingFlowManager,
) {
    /**
     * The running check, which stays alive after publishing its result until stop or a new check
     * cancels it.
     */
    private var job: Job? = null

    private val mutableStatus = MutableStateFlow<PaymentCheckStatus>(PaymentCheckStatus.Idle)
    val status = mutableStatus.asStateFlow()

    /**
     * Starts the activation check and returns the billing link, or null when there is no paid plan
     * or a check is already running.
     */
    fun pay(scope: CoroutineScope): URI? {
        val snapshot = observe.current()
        val plan = snapshot.plan
        // No plan, a free plan or a check already in progress all return null, so repeated calls
        // don't start a second check.
        if (plan == null || plan.free || mutableStatus.value == PaymentCheckStatus.Checking) return null
        check(scope)
        return links.link(OutboundPlace.ONBOARDING_BILLING)
    }

    /** Starts the activation check; does nothing while one is running. */
    fun check(scope: CoroutineScope) {
        if (mutableStatus.value == PaymentCheckStatus.Checking) return
        job?.cancel()
        mutableStatus.value = PaymentCheckStatus.Checking
        job = flow.launchOn(scope, StepId.PLAN) {
            try {
                // A null from awaitAccess means covered, signed out or no plan, so the status
                // falls back to Idle; any failure is published as Failed.
                mutableStatus.value = when (val failure = awaitAccess()) {
                    null -> PaymentCheckStatus.Idle
                    else -> PaymentCheckStatus.Failed(failure)
                }
                awaitCancellation()
            } catch (e: Throwable) {
                // This also runs on cancellation, so stopping the job resets the status to Idle
                // even after a Failed result.
                mutableStatus.value = PaymentCheckStatus.Idle
                throw e
            }
        }
    }

    /** Reloads account details while checking; otherwise starts a check. */
    fun refresh(scope: CoroutineScope) {
        if (mutableStatus.value == PaymentCheckStatus.Checking) {
            // While a check is running, only the details are reloaded and the existing wait keeps
            // going, so no new job is launched.
            details.reload()
            return
        }
        check(scope)
    }

    fun stop() {
        job?.cancel()
    }

    /**
     * Waits, with a fast details window open, until access is covered or the user is signed out;
     * returns a timeout failure for the plan after [CHECK_FOR].
     */
    private suspend fun awaitAccess(): Failure? {
        val plan = observe.current().plan ?: return null
        details.startFastWindow().use {
            val activated = withTimeoutOrNull(CHECK_FOR) {
                observe().first { AccessPolicy.status(it) is AccessStatus.Covered || it.signedIn == null }
            }
            // A null from withTimeoutOrNull means five minutes passed with no matching snapshot.
            return if (activated == null) AccountFailures.PlanActivationTimedOut(plan.id.value) else null
        }
    }

    private companion object {
        /** How long the activation check waits. */
        private val CHECK_FOR = 5.minutes
    }
}
