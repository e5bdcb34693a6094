/*
 * Whether onboarding is due now and, if so, for which welcome case.
 */
package com.welterex.neo.frontend.onboarding.domain.model

public sealed interface OnboardingClaim {
    public data object NotDue : OnboardingClaim
    public data class Due(val case: WelcomeCase) : OnboardingClaim
}
