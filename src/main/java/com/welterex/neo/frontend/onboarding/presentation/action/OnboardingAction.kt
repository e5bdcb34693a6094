/*
 * Wizard-wide navigation actions, each with a non-null control id from OnboardingControls.
 */
package com.welterex.neo.frontend.onboarding.presentation.action

import com.welterex.neo.frontend.onboarding.domain.model.StepId

/** Общие действия визарда. [control] — стабильный identity-id. */
public sealed class OnboardingAction(public val control: String) {
    public data object Back : OnboardingAction(OnboardingControls.BACK)
    /**
     * Every JumpTo reports RAIL_JUMP whatever its target, so the destination must be read from
     * step.
     */
    public data class JumpTo(public val step: StepId) : OnboardingAction(OnboardingControls.RAIL_JUMP)
}
