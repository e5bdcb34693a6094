/*
 * A sealed set of guide states in which only Step carries data, naming the current step.
 */
package com.welterex.neo.frontend.onboarding.domain.model

/**
 * What the guide shows.
 */
sealed interface OnboardingStatus {
    data object Hidden : OnboardingStatus

    data object Claiming : OnboardingStatus

    data class Step(val current: StepId) : OnboardingStatus

    data object Finished : OnboardingStatus
}
