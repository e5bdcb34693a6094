/*
 * Models the account screen as exactly one of three states: signed out with an optional notice,
 * signing in, or signed in with name, details and balance.
 */
package com.welterex.neo.frontend.account.presentation.state

/** Everything the account screen renders. */
sealed interface AccountContentUiState {
  /** Signed out, with an optional [notice] to show. */
  data class SignedOut(val notice: SignedOutNotice?) : AccountContentUiState

  /** A sign-in is in flight. */
  data object SigningIn : AccountContentUiState

  data class SignedIn(
    val userName: String,
    val details: AccountDetailsUiState,
    val balance: BalanceUiStatus,
  ) : AccountContentUiState
}
