/*
 * Models how a timed interval ended: success with optional token usage, cancellation, interruption
 * with a reason, or failure with a category and detail, each optionally with a duration that
 * EventOutcome.requireStated checks.
 */
package com.welterex.neo.telemetry

import com.welterex.neo.failure.FailureCategory
import kotlin.time.Duration

/** How an interval came to an end. */
sealed interface EventOutcome {

    /**
     * Null when the interval was not measured.
     */
    val duration: Duration?

    data class Succeeded(
        override val duration: Duration? = null,
        val tokens: TokenUsage? = null,
    ) : EventOutcome

    data class Cancelled(
        override val duration: Duration? = null,
    ) : EventOutcome

    data class Interrupted(
        val reason: InterruptionReason,
        override val duration: Duration? = null,
    ) : EventOutcome

    data class Failed(
        val category: FailureCategory,
        /** Describes the failure; never blank. */
        val detail: String,
        override val duration: Duration? = null,
    ) : EventOutcome
}
