package com.welterex.neo.frontend.onboarding.presentation.state

import com.welterex.neo.frontend.onboarding.presentation.action.ConnectStepAction
import com.welterex.neo.ui.foundation.text.UiText

/**
 * The connector step: a title, a [body] carrying its own content, and an optional primary;
 * a `null` [primary] means no primary action is offered.
 */
data class ConnectStepUiState(
    val title: UiText,
    val body: ConnectBody,
    val primary: StepPrimary<ConnectStepAction>?,
)
