/*
 * Typed failures for launching and running an external command-line process, each reporting a
 * fixed category so callers can group them without parsing the detail text.
 */
package com.welterex.neo.failure

import kotlin.time.Duration

sealed interface CliFailures : Failure.Known {
    data class StartFailed(
        override val detail: String,
    ) : CliFailures {
        override val category: FailureCategory
            get() = FailureCategory.PROCESS
    }

    /**
     * Keeps the time budget that ran out apart from the detail message.
     */
    data class TimedOut(
        val budget: Duration,
        override val detail: String,
    ) : CliFailures {
        override val category: FailureCategory
            get() = FailureCategory.TIMEOUT
    }

    data class ExitedWithError(
        val exitCode: Int,
        override val detail: String,
    ) : CliFailures {
        override val category: FailureCategory
            get() = FailureCategory.PROCESS
    }
}
