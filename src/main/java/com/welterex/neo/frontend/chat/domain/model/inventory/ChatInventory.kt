/*
 * Keeps one observable inventory state for a chat and refreshes it by running at most one fetch at
 * a time in the given scope. Callers either request a visible check or a quiet refresh, and both
 * reuse the active flight if there is one. A flight can mark the state as checking, runs the fetch
 * alongside an optional minimum delay, and then settles the fetched result into the state with a
 * timestamp. Failures become an unavailable result, so only cancellation escapes a flight. On
 * cancellation the checking marks are cleared.
 */
package com.welterex.neo.frontend.chat.domain.model.inventory

import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.FailureException
import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Chat-scoped inventory state: one observable inventory, refreshed on demand.
 *
 * Checks run in [scope], so an in-flight check outlives its caller. While a check is in
 * flight, concurrent triggers share that one flight instead of starting another, and
 * last-known Rows stay visible.
 */
class ChatInventory(
    private val scope: CoroutineScope,
    private val clock: () -> Instant = Clock.System::now,
    private val fetch: suspend () -> Inventory,
) {
    /**
     * Starts as Loading and stays there until the first flight settles.
     */
    private val mutableState = MutableStateFlow<InventoryState>(InventoryState.Loading)
    val state: StateFlow<InventoryState> = mutableState.asStateFlow()
    /**
     * Read and written only inside the synchronized starters, so two concurrent callers cannot
     * both start a flight.
     */
    private var inFlight: Deferred<Unit>? = null

    /**
     * Ensures a check is in flight, starting one if needed, and returns the flight's completion
     * handle. A newly started check marks the state as checking for the whole flight, which lasts
     * at least [minimumCheck].
     */
    @Synchronized
    fun request(minimumCheck: Duration = Duration.ZERO): Deferred<Unit> {
        // A finished or cancelled flight is not active and gets replaced. A joined flight keeps
        // its own minimum, so this call's minimumCheck is ignored.
        inFlight.let { active -> if (active != null && active.isActive) return active }
        return scope.async {
            check(minimumCheck, markChecking = true)
        }.also { inFlight = it }
    }

    /**
     * Joins or starts a check like [request] with no minimum, marking the state as checking only
     * when no rows are shown yet.
     */
    @Synchronized
    fun refreshQuietly(): Deferred<Unit> {
        inFlight.let { active -> if (active != null && active.isActive) return active }
        return scope.async {
            // With no content on screen yet, the quiet refresh shows the check as visible.
            val showSpinner = mutableState.value !is InventoryState.Rows
            check(Duration.ZERO, markChecking = showSpinner)
        }.also { inFlight = it }
    }

    private suspend fun check(minimumCheck: Duration, markChecking: Boolean) {
        if (markChecking) {
            mutableState.update { it.withChecking(true) }
        }
        val fetched =
            try {
                // For example, with a 500 ms minimum, a 100 ms fetch settles after about 500 ms,
                // while an 800 ms fetch settles after about 800 ms.
                coroutineScope {
                    // The minimum window and the fetch run side by side: a fast fetch still
                    // waits until the window elapses.
                    val windowElapsed = launch { delay(minimumCheck) }
                    val result = fetchOrFailure()
                    windowElapsed.join()
                    result
                }
            } catch (e: Throwable) {
                // A cancelled or failed check clears the checking marks before rethrowing.
                mutableState.update { it.withChecking(false) }
                throw e
            }
        // Taken after both the fetch and the window finish, so it marks when the check completed.
        val checkedAt = clock()
        mutableState.update { it.settle(fetched, checkedAt) }
    }

    /** Fetches the inventory, turning any failure except cancellation into [Inventory.Unavailable]. */
    private suspend fun fetchOrFailure(): Inventory =
        try {
            fetch()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failed: FailureException) {
            Inventory.Unavailable(failed.failure)
        } catch (failed: Exception) {
            // Uses the exception's message, or its class name when the message is null.
            Inventory.Unavailable(Failure.Unknown(failed.message ?: failed::class.java.name))
        }

    private fun InventoryState.withChecking(checking: Boolean): InventoryState =
        when (this) {
            is InventoryState.Rows -> copy(checking = checking)
            is InventoryState.Unavailable -> copy(checking = checking)
            // These states carry no checking flag, so a check that starts from Loading shows no
            // change until it settles.
            InventoryState.Loading, InventoryState.NotSupported -> this
        }

    private fun InventoryState.settle(
        fetched: Inventory,
        checkedAt: Instant,
    ): InventoryState =
        when (fetched) {
            is Inventory.Rows ->
                InventoryState.Rows(fetched, checkedAt, checking = false, lastCheckFailed = false)
            // Replaces any rows that were shown before.
            Inventory.NotSupported -> InventoryState.NotSupported
            is Inventory.Unavailable -> {
                // A failed refresh keeps last-known rows and marks them stale; with no rows to
                // keep, the state becomes Unavailable.
                when (val current = this) {
                    is InventoryState.Rows -> current.copy(checking = false, lastCheckFailed = true)
                    else -> InventoryState.Unavailable(fetched.failure)
                }
            }
        }
}
