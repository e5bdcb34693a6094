/*
 * Gives an account-details repository with nothing behind it: its status never changes and every
 * operation returns at once.
 */
package com.welterex.neo.frontend.account.application

import com.welterex.neo.account.AccountDetailsRepository
import com.welterex.neo.account.AccountDetailsStatus

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** No-account stand-in: nothing to load or refresh; the status stays not-loaded. */
object UnavailableAccountDetailsRepository : AccountDetailsRepository {

    /**
     * No code writes to this flow, so collectors only ever see NotLoaded.
     */
    override val status: StateFlow<AccountDetailsStatus> =
            MutableStateFlow<AccountDetailsStatus>(AccountDetailsStatus.NotLoaded).asStateFlow()

    override fun reload() = Unit
    override fun refresh() = Unit
    /**
     * Closing the returned AutoCloseable does nothing.
     */
    override fun startFastWindow() = AutoCloseable {}
}
