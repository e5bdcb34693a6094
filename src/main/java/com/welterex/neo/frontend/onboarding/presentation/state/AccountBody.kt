/*
 * Models the account step's body as a sealed set of variants, so an exhaustive when over it covers
 * every sign-in phase; AccountStepUiState holds exactly one.
 */
package com.welterex.neo.frontend.onboarding.presentation.state

import com.welterex.neo.frontend.account.presentation.state.OfflineTokenUiState
import com.welterex.neo.ui.foundation.text.UiText

/**
 * The account-access body, one variant per sign-in state: signed out with an optional note,
 * signing in, signed in as [SignedIn.userName], or showing the offline token state
 * (`null` while it is not available).
 */
sealed interface AccountBody {
    data class SignedOut(val note: UiText?) : AccountBody
    /**
     * Carries no data, so a single shared instance stands for every signing-in state.
     */
    data object SigningIn : AccountBody
    data class SignedIn(val userName: String) : AccountBody
    data class OfflineToken(val token: OfflineTokenUiState?) : AccountBody
}
