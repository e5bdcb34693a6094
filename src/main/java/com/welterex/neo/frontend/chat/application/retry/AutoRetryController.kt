package com.welterex.neo.frontend.chat.application.retry

import com.welterex.neo.failure.AcpFailures
import com.welterex.neo.failure.Failure

/**
 * Classifies typed failures for the auto-retry control loop.
 *
 * A failure is retryable only when it is itself an [AcpFailures.Transient]; its `message` text
 * is never inspected. Any other failure is not retryable.
 */
fun Failure.isRetryable(): Boolean =
        when { this is AcpFailures.Transient -> true else -> false }
