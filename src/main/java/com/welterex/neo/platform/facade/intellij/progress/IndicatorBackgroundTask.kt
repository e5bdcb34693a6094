/*
 * Adapts a live ProgressIndicator to BackgroundTask, reading cancellation and writing each report
 * straight through on every call.
 */
package com.welterex.neo.platform.facade.intellij.progress

import com.welterex.neo.platform.facade.progress.BackgroundTask
import com.intellij.openapi.progress.ProgressIndicator

/** A [BackgroundTask] that mirrors a live IntelliJ [indicator]. */
internal class IndicatorBackgroundTask(
    private val indicator: ProgressIndicator,
) : BackgroundTask {
    override val isCancelled: Boolean get() = indicator.isCanceled

    override fun report(text: String, fraction: Double?) {
        indicator.text = text
        // Null means progress is unknown, so the bar goes indeterminate; 0.5 first clears that
        // flag, then fills the bar halfway.
        if (fraction == null) {
            indicator.isIndeterminate = true
        } else {
            indicator.isIndeterminate = false
            indicator.fraction = fraction
        }
    }
}
