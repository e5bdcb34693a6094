/*
 * Publishes account-details status as a StateFlow and offers calls that request new loads.
 */
package com.welterex.neo.account

import kotlinx.coroutines.flow.StateFlow

public interface AccountDetailsRepository {
    public val status: StateFlow<AccountDetailsStatus>

    public fun refresh()

    public fun startFastWindow(): AutoCloseable

    public fun reload()
}
