/*
 * Serves the bridge's timeout path. The indicator lives in an AtomicReference that IntelliJ's run
 * thread fills in.
 */
package com.welterex.neo.platform.facade.intellij.progress

import com.welterex.neo.platform.facade.progress.BackgroundTask
import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job

/**
 * A [BackgroundTask] bound to an indicator that may arrive only after the work has started.
 *
 * Used when [ProgressManagerBridge.run] times out awaiting a `Backgroundable`'s first run:
 * the caller proceeds without an indicator, but the real one may still materialize later.
 * Reports are dropped until it is attached; cancellation also follows the caller's own
 * coroutine, so cancelling the job still stops the work before the indicator appears.
 */
internal class LateIndicatorBackgroundTask(
    private val caller: Job,
    private val indicator: AtomicReference<ProgressIndicator?>,
) : BackgroundTask {
    /**
     * Re-reads the reference and wraps it afresh on each access, so an indicator set after
     * creation is used from the next call onward.
     */
    private val attached: BackgroundTask? get() = indicator.get()?.let(::IndicatorBackgroundTask)

    /**
     * True once the job is no longer active (completed or cancelled), or once an attached
     * indicator reports cancellation.
     */
    override val isCancelled: Boolean get() = !caller.isActive || attached?.isCancelled == true

    override fun report(text: String, fraction: Double?) {
        attached?.report(text, fraction)
    }
}
