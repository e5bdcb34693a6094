/*
 * Renders one onboarding connect step from a ConnectStepUiState. The when on state.body picks
 * either a progress view or a failure view, and both start with the same title. After the body, an
 * optional primary button sends its action back through onAction. Data only flows in from state,
 * and user input only leaves through that callback.
 */
package com.welterex.neo.frontend.onboarding.presentation.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.welterex.neo.frontend.onboarding.presentation.action.ConnectStepAction
import com.welterex.neo.frontend.onboarding.presentation.state.ConnectBody
import com.welterex.neo.frontend.onboarding.presentation.state.ConnectStepUiState
import com.welterex.neo.frontend.onboarding.presentation.theme.OnboardingDefaults
import com.welterex.neo.ui.foundation.card.ErrorCard
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.StepHead
import com.welterex.neo.ui.foundation.text.asString

/**
 * Single body slot for a connect step. A body is always mounted — progress shows a shimmering
 * label, failure shows [ErrorCard] — and content never occupies both at once. An optional
 * primary action follows the body.
 */
@Composable
fun ConnectStep(state: ConnectStepUiState, onAction: (ConnectStepAction) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().testTag("onboarding.connect"),
        verticalArrangement = Arrangement.spacedBy(OnboardingDefaults.BodySpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // Binding the body to a val lets each branch read its subtype's own fields (label, notice,
        // message) once the type check passes.
        when (val body = state.body) {
            is ConnectBody.Progress -> {
                // Progress passes an empty subtitle, so only the title shows above the shimmering
                // label while work is running.
                StepHead(title = state.title.asString(), subtitle = "")
                ShimmerText(
                    text = body.label.asString(),
                    modifier = Modifier.testTag("onboarding.progress"),
                )
            }
            is ConnectBody.Failed -> {
                // Failure puts the notice in the subtitle slot and leaves the detailed message to
                // the error card below it.
                StepHead(title = state.title.asString(), subtitle = body.notice.asString())
                ErrorCard(
                    title = body.message.asString(),
                    modifier = Modifier.testTag("onboarding.error"),
                )
            }
        }
        // This runs after whichever body branch was taken, so the button always sits below the
        // body; a null primary means the step shows no button.
        state.primary?.let { StepPrimaryButton(it, onAction) }
    }
}
