package com.welterex.neo.frontend.account.presentation.state

import com.welterex.neo.ui.foundation.text.UiText

/**
 * One row in the plan card's fact block; [included] tells whether the plan includes it.
 */
data class PlanFactUiState(
    /** The fact's text. */
    val text: UiText,
    val included: Boolean = true,
)
