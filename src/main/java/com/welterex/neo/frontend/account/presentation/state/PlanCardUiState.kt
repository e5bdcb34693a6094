package com.welterex.neo.frontend.account.presentation.state

import com.welterex.neo.account.PlanId
import kotlinx.collections.immutable.ImmutableList

/** One pricing card: title, price, badges and the facts the plan includes. */
data class PlanCardUiState(
    val id: PlanId,
    val title: String,
    val price: PlanPriceUiState,
    val badges: ImmutableList<PlanBadge>,
    val facts: ImmutableList<PlanFactUiState>,
    /** Visually elevated card. */
    val accent: Boolean,
    /** Whether this card may be selected. */
    val selectable: Boolean = true,
)
