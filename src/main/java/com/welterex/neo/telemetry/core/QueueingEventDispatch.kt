/*
 * Runs tasks one at a time, in submit order, on a single daemon thread fed by a bounded queue. A
 * full queue or a shutdown makes execute throw RejectedExecutionException, which submit turns into
 * false, so callers never block. close drains first, then interrupts and counts what was still
 * queued.
 */
package com.welterex.neo.telemetry.core

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A bounded queue drained by one daemon thread, so delivery keeps call order.
 */
internal class QueueingEventDispatch(capacity: Int) : EventDispatch {

    /**
     * Core and maximum size are both 1, so one thread serves for the executor's life; being a
     * daemon, it does not hold the JVM open.
     */
    private val worker = ThreadPoolExecutor(
        /* corePoolSize = */ 1,
        /* maximumPoolSize = */ 1,
        /* keepAliveTime = */ 0L,
        /* unit = */ TimeUnit.MILLISECONDS,
        /* workQueue = */ LinkedBlockingQueue(capacity),
        /* threadFactory = */ { runnable -> Thread(runnable, THREAD_NAME).apply { isDaemon = true } },
    )

    override fun submit(task: () -> Unit): Boolean = try {
        worker.execute { task() }
        true
    } catch (refused: RejectedExecutionException) {
        false
    }

    /**
     * Waits briefly for queued events to drain; anything still queued when the deadline passes is
     * dropped and reported. The worker is then given a moment to unwind after the interrupt.
     */
    override fun close(): Int {
        worker.shutdown()

        val drained = awaitWorker(SHUTDOWN_TIMEOUT_MILLIS)
        if (drained) return 0

        val abandoned = try {
            // shutdownNow interrupts the running task and returns the tasks still queued; only
            // those are counted as abandoned.
            worker.shutdownNow().size
        } catch (throwable: Throwable) {
            0
        }

        // The result is ignored: a worker still busy after this second wait is left running.
        awaitWorker(TERMINATION_TIMEOUT_MILLIS)
        return abandoned
    }

    /** `true` when the worker terminated in time; `false` on timeout or failure. */
    private fun awaitWorker(timeoutMillis: Long): Boolean = try {
        worker.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)
    } catch (throwable: Throwable) {
        false
    }

    private companion object {
        const val THREAD_NAME = "neo-telemetry"

        /** How long close waits for the queue to drain. */
        const val SHUTDOWN_TIMEOUT_MILLIS = 400L

        /** How long close waits after interrupting the worker. */
        const val TERMINATION_TIMEOUT_MILLIS = 100L
    }
}
