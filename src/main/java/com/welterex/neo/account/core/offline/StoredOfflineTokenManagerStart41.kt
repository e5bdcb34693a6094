/*
 * Runs a single verification pass by calling the manager's reverify once.
 */
package com.welterex.neo.account.core.offline

/**
 * Runs a verification pass over the stored offline tokens.
 */
internal suspend fun storedOfflineTokenManagerStart41(
  manager: StoredOfflineTokenManager,
) {
  manager.reverify()
}
