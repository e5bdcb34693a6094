package com.welterex.neo.account.core.offline

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter

/**
 * Observes the application-active state and reacts each time it turns active.
 * The current value of the StateFlow is skipped (`drop(1)`), so only later
 * changes are handled.
 */
internal suspend fun CoroutineScope.storedOfflineTokenManagerStart3(
  applicationActive: StateFlow<Boolean>,
  manager: StoredOfflineTokenManager,
) {
  // Renew when the app becomes active.
  applicationActive.drop(1).filter { it }.collect { manager.renewIfNeeded() }
}
