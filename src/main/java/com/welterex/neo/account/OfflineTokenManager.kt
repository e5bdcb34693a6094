/*
 * Manages the offline token: paste submits token text and returns the resulting status, remove
 * clears it, and status publishes the current one.
 */
package com.welterex.neo.account

import kotlinx.coroutines.flow.StateFlow

interface OfflineTokenManager {
    val machineCode: String
    val status: StateFlow<OfflineTokenStatus>
    suspend fun paste(text: String): OfflineTokenStatus
    suspend fun remove()
}
