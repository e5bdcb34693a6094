/*
 * Wraps the manager's reverify call so it can be invoked like a suspend function.
 */
package com.welterex.neo.account.core.offline

/**
 * Suspend action that re-verifies the offline token.
 */
internal class ReverifyAction(
    private val manager: StoredOfflineTokenManager,
) {
    suspend operator fun invoke() = manager.reverify()
}
