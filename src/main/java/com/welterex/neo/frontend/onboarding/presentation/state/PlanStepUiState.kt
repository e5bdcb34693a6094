package com.welterex.neo.frontend.onboarding.presentation.state

import com.welterex.neo.frontend.onboarding.presentation.action.PlanStepAction
import com.welterex.neo.ui.foundation.text.UiText

/**
 * Estado do passo de plano do onboarding.
 */
data class PlanStepUiState(
    val title: UiText,
    val body: PlanBody,
    val primary: StepPrimary<PlanStepAction>,
)
