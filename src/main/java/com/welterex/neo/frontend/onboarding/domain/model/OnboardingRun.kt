/*
 * Pairs an onboarding run's number with its welcome case.
 */
package com.welterex.neo.frontend.onboarding.domain.model

data class OnboardingRun(val number: Int, val case: WelcomeCase)
