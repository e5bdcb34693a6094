/*
 * A stateless singleton: every report is discarded and isCancelled is fixed at false, so a body
 * polling it is never told to stop.
 */
package com.welterex.neo.platform.facade.intellij.progress

import com.welterex.neo.platform.facade.progress.BackgroundTask

/** Fallback for runs that start no live indicator (headless / unit-test mode: it sees nothing
 * and can never be cancelled). */
object NoTask : BackgroundTask {
    override val isCancelled: Boolean = false

    override fun report(text: String, fraction: Double?) {}
}
