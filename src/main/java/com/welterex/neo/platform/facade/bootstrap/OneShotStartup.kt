/*
 * Guards a one-time phase with a monitor plus volatile flags, so that callers arriving after
 * completion skip locking entirely.
 */
package com.welterex.neo.platform.facade.bootstrap

import mu.KotlinLogging

/**
 * Runs a startup block at most once. A call from another thread while the block is
 * running waits until it is done; a re-entrant call from the running thread returns at
 * once with a warning, so its caller sees incomplete state. The phase counts as completed
 * even when the block throws.
 */
internal class OneShotStartup(private val what: String) {

    private val lock = Any()
    @Volatile
    private var completed = false
    @Volatile
    private var runningThread: Thread? = null

    val isCompleted: Boolean get() = completed
    val isRunning: Boolean get() = runningThread != null

    fun ensureRun(block: () -> Unit) {
        // This is the lock-free fast path: completed is volatile and only changes from false to
        // true, so reading true is final.
        if (completed) {
            return
        }
        synchronized(lock) {
            if (completed) {
                return
            }
            // Java monitors are re-entrant, so the running thread would pass synchronized again;
            // without this check the block would run inside itself.
            if (runningThread === Thread.currentThread()) {
                logger.warn { "Re-entrant $what startup: the caller sees incomplete state" }
                return
            }
            runningThread = Thread.currentThread()
            try {
                block()
            } finally {
                // Set in finally so a throwing block still counts as done and is never retried;
                // waiting threads then see completed and return.
                completed = true
                runningThread = null
            }
        }
    }
}

private val logger = KotlinLogging.logger {}
