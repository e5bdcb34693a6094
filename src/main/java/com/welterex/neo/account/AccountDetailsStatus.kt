/*
 * Models the account-details load as a sealed set of states, so a when over them can be
 * exhaustive; Reloading, Loaded and Stale carry details, Stale also carries a failure, and Failed
 * carries only the failure.
 */
package com.welterex.neo.account

import com.welterex.neo.failure.Failure

public sealed interface AccountDetailsStatus {
    public data object NotLoaded : AccountDetailsStatus

    public data object Loading : AccountDetailsStatus

    public data class Reloading(
        val details: AccountDetails,
    ) : AccountDetailsStatus

    public data class Loaded(
        val details: AccountDetails,
    ) : AccountDetailsStatus

    public data class Stale(
        val details: AccountDetails,
        val failure: Failure,
    ) : AccountDetailsStatus

    public data class Failed(
        val failure: Failure,
    ) : AccountDetailsStatus
}
