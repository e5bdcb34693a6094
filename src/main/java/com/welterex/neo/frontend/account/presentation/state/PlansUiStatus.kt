/*
 * A sealed hierarchy, so an exhaustive when over PlansUiStatus must handle all three states.
 */
package com.welterex.neo.frontend.account.presentation.state

import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.collections.immutable.ImmutableList

/**
 * The plans catalog status: still fetching, ready, or failed with a message.
 */
sealed interface PlansUiStatus {
    data object Loading : PlansUiStatus
    /**
     * Only this state carries cards, held in an immutable list.
     */
    data class Loaded(val cards: ImmutableList<PlanCardUiState>) : PlansUiStatus
    data class Failed(val message: UiText) : PlansUiStatus
}
