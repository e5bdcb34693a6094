/*
 * Runs one renewal check by calling the manager's renewIfNeeded once.
 */
package com.welterex.neo.account.core.offline

/**
 * Renews the stored offline tokens where needed.
 */
internal suspend fun storedOfflineTokenManagerStart42(
  manager: StoredOfflineTokenManager,
) {
  manager.renewIfNeeded()
}
