/*
 * Binds the onboarding container to OnboardingScreen by collecting the shell's and each step's
 * uiState flows as Compose state, so any emission recomposes this function. Back and jump events
 * go to the shell's dispatch, while each step composable sends its events to its own holder's
 * dispatch. OnboardingScreen calls body with a step id, and the when picks that step's composable.
 */
package com.welterex.neo.frontend.onboarding.presentation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.welterex.neo.frontend.onboarding.OnboardingContainer
import com.welterex.neo.frontend.onboarding.domain.model.StepId
import com.welterex.neo.frontend.onboarding.presentation.action.OnboardingAction
import com.welterex.neo.frontend.onboarding.presentation.component.AccountStep
import com.welterex.neo.frontend.onboarding.presentation.component.BrandMark
import com.welterex.neo.frontend.onboarding.presentation.component.ConnectStep
import com.welterex.neo.frontend.onboarding.presentation.component.PlanStep
import com.welterex.neo.frontend.onboarding.presentation.theme.OnboardingDefaults

@Composable
fun OnboardingContent(onboarding: OnboardingContainer) {
    // All four flows are collected here rather than inside the branches, so every subscription
    // stays active while this function is composed, whichever step is showing.
    val state by onboarding.shell.uiState.collectAsState()
    val account by onboarding.accountStep.uiState.collectAsState()
    val plan by onboarding.planStep.uiState.collectAsState()
    val connect by onboarding.connectStep.uiState.collectAsState()

    // The header brand mark uses HeaderMarkSize, and onNavigate wraps the chosen id in JumpTo.
    OnboardingScreen(
        state = state,
        onBack = { onboarding.shell.dispatch(OnboardingAction.Back) },
        onJump = { onboarding.shell.dispatch(OnboardingAction.JumpTo(it)) },
        headerLeading = { BrandMark(onboarding.brandLogo, OnboardingDefaults.HeaderMarkSize) },
        stepBody = { stepId ->
            when (stepId) {
                // The account step gets its own brand mark at WelcomeMarkSize, separate from the
                // header mark.
                StepId.ACCOUNT ->
                    AccountStep(
                        state = account,
                        onAction = onboarding.accountStep::dispatch,
                        mark = { BrandMark(onboarding.brandLogo, OnboardingDefaults.WelcomeMarkSize) },
                    )
                StepId.PLAN -> PlanStep(plan, onboarding.planStep::dispatch)
                StepId.CONNECT -> ConnectStep(connect, onboarding.connectStep::dispatch)
            }
        },
    )
}
