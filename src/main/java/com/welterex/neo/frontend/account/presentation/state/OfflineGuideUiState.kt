package com.welterex.neo.frontend.account.presentation.state

import kotlinx.collections.immutable.ImmutableList

/** Availability of the offline guide on the account screen. */
sealed interface OfflineGuideUiState {
    /** The guide is locked; [eligiblePlans] lists the plans that unlock it and may be empty. */
    data class Locked(val eligiblePlans: ImmutableList<String>) : OfflineGuideUiState

    /** The guide is available; [expanded] tells whether it is shown. */
    data class Available(val expanded: Boolean) : OfflineGuideUiState
}
