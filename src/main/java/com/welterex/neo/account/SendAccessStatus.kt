package com.welterex.neo.account

/** The app-wide send-access status. */
sealed interface SendAccessStatus {
    /** Sends are allowed. */
    data object Allowed : SendAccessStatus

    /** Sends are blocked for the given reason. */
    data class Blocked(val reason: SendBlockReason) : SendAccessStatus
}
