package com.welterex.neo.frontend.account.presentation.state

/** UI state of the account screen. */
data class AccountUiState(
    /** Which view is shown. */
    val content: AccountContentUiState,
    /** The offline-token state; `null` when it is not shown. */
    val offline: OfflineTokenUiState? = null,
    /** Whether the session-expired notice is shown. */
    val sessionExpiredNotice: Boolean = false,
    /** The plan-pick status; starts at [PlansUiStatus.Loading]. */
    val plans: PlansUiStatus = PlansUiStatus.Loading,
    /** The offline guide state; `null` when it is not shown. */
    val offlineGuide: OfflineGuideUiState? = null,
)
