/*
 * Runs the manager's renew-if-needed step, inside its logged block, once for every signed-in
 * status it receives.
 */
package com.welterex.neo.account.core.offline

import com.welterex.neo.account.SessionStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that fetches the offline token, if needed, when the account is signed in.
 */
internal class SignedInCollector(
    private val manager: StoredOfflineTokenManager,
) : FlowCollector<SessionStatus.SignedIn> {
    /**
     * The status value is unused, so each emission, even a repeat, triggers another check.
     */
    override suspend fun emit(value: SessionStatus.SignedIn) {
        manager.logged("fetching the offline token") {
            manager.renewIfNeeded()
        }
    }
}
