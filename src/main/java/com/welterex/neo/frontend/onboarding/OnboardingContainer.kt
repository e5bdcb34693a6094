package com.welterex.neo.frontend.onboarding

import com.welterex.neo.frontend.onboarding.presentation.viewmodel.AccountStepViewModel
import com.welterex.neo.frontend.onboarding.presentation.viewmodel.ConnectStepViewModel
import com.welterex.neo.frontend.onboarding.presentation.viewmodel.OnboardingViewModel
import com.welterex.neo.frontend.onboarding.presentation.viewmodel.PlanStepViewModel
import com.welterex.neo.platform.facade.workspace.UiAction
import kotlinx.coroutines.flow.StateFlow

/**
 * Onboarding wiring. The dock hosts [shell], [active] tells whether onboarding
 * is shown, and [rerunAction] re-opens it.
 */
class OnboardingContainer(
    val shell: OnboardingViewModel,
    val accountStep: AccountStepViewModel,
    val planStep: PlanStepViewModel,
    val connectStep: ConnectStepViewModel,
    val brandLogo: String,
    val active: StateFlow<Boolean>,
    val rerunAction: UiAction,
)
