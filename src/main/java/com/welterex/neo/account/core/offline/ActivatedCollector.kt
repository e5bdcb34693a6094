/*
 * Re-verifies the offline token through the manager on every value it receives.
 */
package com.welterex.neo.account.core.offline

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for re-verifying the offline token when the IDE becomes active.
 */
internal class ActivatedCollector(
    private val manager: StoredOfflineTokenManager,
) : FlowCollector<Boolean> {
    /**
     * The value is ignored, so a false emission still triggers a check.
     */
    override suspend fun emit(value: Boolean) {
        manager.logged("checking the offline token after the IDE became active") {
            manager.reverify()
        }
    }
}
