package com.welterex.neo.frontend.onboarding.presentation.state

import com.welterex.neo.frontend.onboarding.domain.model.StepId
import com.welterex.neo.ui.foundation.rail.RailStep
import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.collections.immutable.ImmutableList

/**
 * The onboarding UI state: either hidden, or showing a step.
 */
sealed interface OnboardingUiState {
    /** Onboarding is not shown. */
    data object Hidden : OnboardingUiState

    /** Onboarding is on-screen for [id] with the given [header]. */
    data class Step(
        val id: StepId,
        val header: UiText,
        /** The rail entries for the onboarding steps. */
        val rail: ImmutableList<RailStep>,
        /** Whether back navigation is offered. */
        val back: Boolean,
    ) : OnboardingUiState
}
