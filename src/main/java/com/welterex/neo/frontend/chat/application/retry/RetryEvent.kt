package com.welterex.neo.frontend.chat.application.retry

import com.welterex.neo.plugin.engine.core.RetryInitiator

/** Retry-related events. */
sealed interface RetryEvent {
    /** Fire a retry attempt with this initiator. */
    data class FireAttempt(val initiator: RetryInitiator) : RetryEvent

    /** Current turn error status; may be null. */
    data class Status(val status: TurnErrorStatus?) : RetryEvent
}
