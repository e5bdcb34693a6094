/*
 * Closed set of connectivity states, so a when over them can be exhaustive.
 */
package com.welterex.neo.account

sealed interface ConnectivityStatus {
    data object Online : ConnectivityStatus
    data object Offline : ConnectivityStatus
    data object Checking : ConnectivityStatus
}
