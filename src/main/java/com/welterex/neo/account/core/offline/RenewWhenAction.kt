/*
 * Renews the offline token through the manager on every emission of the trigger flow.
 */
package com.welterex.neo.account.core.offline

import kotlinx.coroutines.flow.Flow

/**
 * Suspend action that renews the offline token each time [renewWhen] emits.
 */
internal class RenewWhenAction(
    private val renewWhen: Flow<Unit>,
    private val manager: StoredOfflineTokenManager,
) {
    suspend operator fun invoke() {
        // Suspends until the trigger completes or the caller is cancelled, and each renewal
        // finishes before the next emission is handled.
        renewWhen.collect {
            manager.logged("renewing the offline token after a subscription change") {
                manager.renew()
            }
        }
    }
}
