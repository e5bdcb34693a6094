package com.welterex.neo.account

import kotlinx.coroutines.flow.StateFlow

/** Tracks the send-access status. */
interface SendAccessTracker {
    /** The current send-access status and its updates. */
    val status: StateFlow<SendAccessStatus>
}
