package com.welterex.neo.frontend.account.presentation.state

/** Load status of the balance strip. */
sealed interface BalanceUiStatus {
    /** The balance is being loaded and no value is known yet. */
    data object Loading : BalanceUiStatus

    /** A balance snapshot arrived (see [BalanceUiState]). */
    data class Loaded(val balance: BalanceUiState) : BalanceUiStatus

    /** A re-fetch is in flight while the last-known [balance] is kept. */
    data class Refreshing(val balance: BalanceUiState) : BalanceUiStatus

    /** The balance could not be loaded. */
    data object Unavailable : BalanceUiStatus

    /** There is no balance to show. */
    data object Absent : BalanceUiStatus
}
