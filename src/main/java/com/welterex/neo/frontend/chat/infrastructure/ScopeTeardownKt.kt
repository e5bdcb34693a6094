/*
 * Registers suspend teardown work that runs, time-bounded, once a coroutine scope is cancelled,
 * with two preset budgets callers can pass as the timeout.
 */
package com.welterex.neo.frontend.chat.infrastructure

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs [teardown] inside the [timeout] budget when this scope is cancelled, without
 * blocking the cancelling thread.
 *
 * [awaitCancellation] suspends until the scope is cancelled; the finally-block teardown
 * runs in a [NonCancellable] context so it can still suspend on an already-cancelled
 * scope, while [withTimeoutOrNull] bounds it by [timeout]. The launched coroutine returns
 * immediately from the cancelling caller's perspective.
 */
fun CoroutineScope.tearDownOnCancellation(
    timeout: Duration = DEFAULT_TEARDOWN_TIMEOUT,
    teardown: suspend () -> Unit,
) {
    // Each call launches its own child, so several teardowns on one scope start concurrently on
    // cancellation; until then this active child keeps the scope's job from completing.
    launch {
        try {
            awaitCancellation()
        } finally {
            withContext(NonCancellable) {
                // A teardown needing 6000 ms under the 5000 ms default is cancelled at 5000 ms,
                // and the null result is ignored.
                withTimeoutOrNull(timeout) { teardown() }
            }
        }
    }
}

/** Default budget for a teardown. */
val DEFAULT_TEARDOWN_TIMEOUT: Duration = 5000L.milliseconds

/** Larger budget for backend teardowns. */
val BACKEND_TEARDOWN_TIMEOUT: Duration = 15_000L.milliseconds
