package com.welterex.neo.frontend.account.presentation.state

/** A card's price block: amount + period + note + regular price. */
data class PlanPriceUiState(
    val amount: String,
    val period: String? = null,
    val note: String? = null,
    /** The regular price shown beside [amount]; null when there is none. */
    val regular: String? = null,
)
