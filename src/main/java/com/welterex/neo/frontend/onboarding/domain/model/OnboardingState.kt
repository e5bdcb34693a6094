package com.welterex.neo.frontend.onboarding.domain.model

import com.welterex.neo.account.PlanId

/**
 * Where this installation stands in the walkthrough.
 */
data class OnboardingState(
    val status: OnboardingStatus = OnboardingStatus.Hidden,
    val run: OnboardingRun? = null,
    val identity: Identity? = null,
    val plan: PlanId? = null,
    /** Steps already completed. */
    val doneSteps: Set<StepId> = emptySet(),
) {
    /** The selections captured so far. */
    val choices get() = OnboardingChoices(run, identity, plan)

    /** Whether [step] is the one the guide is standing on. */
    fun isOn(step: StepId) = status == OnboardingStatus.Step(step)
}
