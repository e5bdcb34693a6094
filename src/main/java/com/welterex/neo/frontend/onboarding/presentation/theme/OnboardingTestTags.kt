/*
 * Defines the string tags that UI elements and tests share to find parts of the onboarding sign-in
 * surface. Each tag is a compile-time constant, and all of them share the onboarding prefix.
 */
package com.welterex.neo.frontend.onboarding.presentation.theme

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Stable `testTag` values for the onboarding sign-in surface, so tests can target elements
 * without relying on displayed text.
 */
@StabilityInferred(parameters = 1)
object OnboardingTestTags {
    const val STEP = "onboarding.step"
    const val ACCOUNT = "onboarding.account"
    const val PLAN = "onboarding.plan"
    const val CONNECT = "onboarding.connect"
    const val LINK = "onboarding.link"

    /**
     * Changing any value here also changes what tests look up, so the element and its tests must
     * move together.
     */
    const val PRIMARY = "onboarding.primary"
    const val IDENTITY = "onboarding.identity"
    const val USE_ANOTHER_ACCOUNT = "onboarding.useAnotherAccount"
    const val TOGGLE_PLANS = "onboarding.togglePlans"
    const val INSTALL = "onboarding.install"
    const val ERROR = "onboarding.error"
    const val PROGRESS = "onboarding.progress"
}
