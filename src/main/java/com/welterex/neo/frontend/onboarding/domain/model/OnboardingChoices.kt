/*
 * Holds the onboarding run, identity and plan chosen so far, each possibly null.
 */
package com.welterex.neo.frontend.onboarding.domain.model

import com.welterex.neo.account.PlanId

public data class OnboardingChoices(
    val run: OnboardingRun?,
    val identity: Identity?,
    val plan: PlanId?,
)
