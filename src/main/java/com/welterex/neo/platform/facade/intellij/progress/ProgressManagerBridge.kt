/*
 * Turns IntelliJ's thread-blocking task start into one suspending call by passing two handles
 * between threads. A deferred hands the indicator to the caller, and a future keeps the task
 * thread blocked until the caller's body ends. Order matters: start the task, await the indicator
 * under a timeout, run the body, then complete the future. The catch path also completes it on
 * failure.
 */
package com.welterex.neo.platform.facade.intellij.progress

import com.welterex.neo.platform.facade.progress.BackgroundTask
import com.welterex.neo.platform.facade.progress.BackgroundTasks
import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeoutOrNull
import mu.KotlinLogging

/**
 * Real IntelliJ [BackgroundTasks]: runs [body] to completion inside an honest `Backgroundable`, so
 * it gets a real [ProgressIndicator] — never a faked one.
 *
 * This preserves the suspending [BackgroundTasks.run] contract (the caller's coroutine runs
 * [body] to completion before it resumes) and bridges the blocking/suspending mismatch with a gate:
 *  - The `Backgroundable` `run` lends its indicator, then **blocks** until [body] finishes, and
 *    only then returns (closing the task).
 *  - The calling coroutine waits for the lent indicator *before* running its suspending [body].
 *  - Once the coroutine is done (normally or by an exception), it unblocks the `run`, which
 *    returns and closes the task.
 *
 * Kill-switch: if no indicator arrives within [startTimeout], the bridge gives up on sequencing
 * and runs [body] immediately against a [LateIndicatorBackgroundTask] rather than blocking the
 * caller indefinitely on a gate that may never open.
 *
 * When [isHeadless] holds, the body runs directly against [NoTask]: such runs see no indicator
 * and can never be cancelled.
 */
internal class ProgressManagerBridge(
    private val isHeadless: () -> Boolean,
    private val startTask: (title: String, body: (ProgressIndicator) -> Unit) -> Unit,
    private val startTimeout: Duration = DEFAULT_START_TIMEOUT,
) : BackgroundTasks {

    override suspend fun <T> run(title: String, body: suspend (BackgroundTask) -> T): T {
        // The headless check comes first, so no deferred, future or task is created, and the
        // body's result or exception passes straight through.
        if (isHeadless()) return body(NoTask)

        val lent = CompletableDeferred<ProgressIndicator>() // filled by `run`, awaited by the caller
        // Polled by the late task, since lent is never awaited again once its timeout has passed.
        val indicatorRef = AtomicReference<ProgressIndicator?>()
        // Released once body finishes; until then the IntelliJ `run` blocks (does not close).
        val finished = CompletableFuture<Unit>()
        try {
            // startTask only schedules this lambda. The lambda later runs on IntelliJ's thread,
            // publishes the indicator to both handles, then parks on join until finished
            // completes, which holds the task open while body runs.
            startTask(title) { indicator ->
                indicatorRef.set(indicator)
                lent.complete(indicator)
                finished.join()
            }
            // Kill-switch: if no indicator arrives in time, run ahead of it
            // rather than waiting indefinitely on a gate that may never open.
            val task = withTimeoutOrNull(startTimeout) { lent.await() }?.let(::IndicatorBackgroundTask)
                ?: lateTask(title, indicatorRef)
            val result = body(task)
            // Completed only after body returns, so the progress bar stays up for the whole body.
            finished.complete(Unit)
            return result
        } catch (t: Throwable) {
            // Also catches cancellation of the caller's coroutine, so a cancelled await or body
            // still lets the IntelliJ task finish.
            finished.complete(Unit) // release a waiting `run` so the IntelliJ task closes
            throw t
        }
    }

    /** The `Backgroundable` was not picked up within [startTimeout]: log it and hand out a task
     * that attaches to the indicator once it arrives. */
    private suspend fun lateTask(title: String, indicatorRef: AtomicReference<ProgressIndicator?>): BackgroundTask {
        logger.warn {
            "Background task '$title' did not start within $startTimeout; running ahead of its indicator"
        }
        // Until the indicator arrives, cancellation comes from the caller's own job.
        return LateIndicatorBackgroundTask(currentCoroutineContext().job, indicatorRef)
    }

    private companion object {
        // How long the caller waits for the indicator before running anyway.
        val DEFAULT_START_TIMEOUT: Duration = 2.seconds
    }
}

/**
 * A file-level logger, used only by lateTask's timeout warning.
 */
private val logger = KotlinLogging.logger {}
