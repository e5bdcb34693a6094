/*
 * Renders the onboarding flow from an OnboardingUiState. The public entry point draws nothing for
 * Hidden and hands a Step state to the private Step, which fills the StepScaffold slots from the
 * state's fields. Rail selections pass through RailMapper.stepOf before reaching onJump, so a
 * selection that maps to null is dropped. The caller's stepBody draws the step's own content and
 * receives the current StepId.
 */
package com.welterex.neo.frontend.onboarding.presentation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

import com.welterex.neo.frontend.onboarding.domain.model.StepId
import com.welterex.neo.frontend.onboarding.presentation.mapper.RailMapper
import com.welterex.neo.frontend.onboarding.presentation.state.OnboardingUiState
import com.welterex.neo.frontend.onboarding.presentation.theme.OnboardingDefaults
import com.welterex.neo.ui.foundation.rail.ProgressRail
import com.welterex.neo.ui.foundation.rail.StepAction
import com.welterex.neo.ui.foundation.rail.StepFooter
import com.welterex.neo.ui.foundation.rail.StepScaffold
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.asString

import org.jetbrains.jewel.ui.component.Text

/**
 * The onboarding step UI. Paints one step via the shared [StepScaffold]: a header with the
 * caller-supplied leading slot, the shared progress rail, the step's content, and a back footer
 * when the step allows going back. Nothing is drawn while onboarding is hidden.
 */
@Composable
internal fun OnboardingScreen(
    state: OnboardingUiState,
    onBack: () -> Unit,
    onJump: (StepId) -> Unit,
    headerLeading: @Composable () -> Unit,
    stepBody: @Composable (StepId) -> Unit,
) = when (state) {
    // Hidden emits no composables, so any step content shown before leaves composition.
    OnboardingUiState.Hidden -> Unit
    is OnboardingUiState.Step ->
        Step(state, onBack, onJump, headerLeading, stepBody)
}

/**
 * stepNumber is taken from state.id.ordinal. For an enum this follows declaration order and starts
 * at zero, so the first declared step gets 0 and reordering StepId changes the numbers.
 */
@Composable
private fun Step(
    state: OnboardingUiState.Step,
    onBack: () -> Unit,
    onJump: (StepId) -> Unit,
    headerLeading: @Composable () -> Unit,
    stepBody: @Composable (StepId) -> Unit,
) = StepScaffold(
    stepKey = state.id,
    stepIndex = state.id.ordinal,
    header = {
        Row(
            modifier = Modifier.padding(OnboardingDefaults.HeaderPadding),
            horizontalArrangement = Arrangement.spacedBy(OnboardingDefaults.HeaderSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The caller's leading slot comes first in the row, separated from the title by
            // headerSpacing.
            headerLeading()
            // The title is resolved from the UiText in state.header when composed, not stored as
            // plain text in the state.
            Text(
                text = state.header.asString(),
                fontSize = OnboardingDefaults.HeaderTitleSize,
                fontWeight = FontWeight.Bold,
            )
        }
    },
    rail = {
        ProgressRail(
            steps = state.rail,
            onStepClick = { id -> RailMapper.stepOf(id)?.let(onJump) },
            stateDescription = { step -> with(RailMapper) { step.stateDescription() } },
        )
    },
    footer = if (state.back) {
        { StepFooter(StepAction(UiText.Resource("onboarding.action.back"), onBack)) }
    } else {
        // A null footer gives the scaffold no footer, so there is no back action when state.back
        // is false.
        null
    },
    modifier = Modifier.testTag("onboarding.step"),
    content = stepBody,
)
