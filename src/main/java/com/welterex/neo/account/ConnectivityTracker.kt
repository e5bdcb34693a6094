/*
 * Publishes connectivity as a StateFlow, which always holds a current value that new collectors
 * receive at once.
 */
package com.welterex.neo.account

import kotlinx.coroutines.flow.StateFlow

interface ConnectivityTracker {
    val status: StateFlow<ConnectivityStatus>
}
