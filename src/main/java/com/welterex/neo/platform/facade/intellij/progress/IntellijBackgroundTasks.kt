/*
 * Exposes a single process-wide BackgroundTasks service by handing every run to one shared
 * ProgressManagerBridge. For each call the bridge either runs the body directly or starts a
 * cancellable Backgroundable through startBackgroundable. In the second case it waits on that task
 * for a real indicator.
 */
package com.welterex.neo.platform.facade.intellij.progress

import com.welterex.neo.platform.facade.progress.BackgroundTask
import com.welterex.neo.platform.facade.progress.BackgroundTasks
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.util.application

/**
 * IntelliJ-backed [BackgroundTasks]; see [ProgressManagerBridge] for the run-then-observe design.
 * The indicator is created and owned by [ProgressManager], so cancellation flows from its cancel
 * button and arrives as [BackgroundTask.isCancelled].
 */
object IntellijBackgroundTasks : BackgroundTasks {

    /**
     * One shared bridge with the default start timeout; the headless check is a lambda, so it is
     * evaluated again on every run.
     */
    private val bridge =
        ProgressManagerBridge(
            // Headless and unit-test runs skip the Backgroundable and run the body directly.
            isHeadless = { application.isHeadlessEnvironment || application.isUnitTestMode },
            startTask = ::startBackgroundable,
        )

    override suspend fun <T> run(title: String, body: suspend (BackgroundTask) -> T): T =
        bridge.run(title, body)

    /** Schedule an honest IntelliJ background task whose actual [ProgressIndicator] is [body]'s parameter. */
    private fun startBackgroundable(title: String, body: (ProgressIndicator) -> Unit) {
        ProgressManager.getInstance()
            .run(
                object : Task.Backgroundable(null, title, true) {
                    override fun run(indicator: ProgressIndicator) = body(indicator)
                }
            )
    }
}
