package com.welterex.neo.frontend.account.presentation.state

import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.collections.immutable.ImmutableList

/** The balance shown on the account screen. */
data class BalanceUiState(
    /** The balance lines. */
    val lines: ImmutableList<BalanceLine>,
    /** The remaining share in whole percent, or `null` when unknown. */
    val remainingPercent: Int? = null,
    /** When the balance resets, or `null` when unknown. */
    val resetsOn: UiText? = null,
)
