/*
 * Keeps the signed-in user's account details in a status flow and loads them through the injected
 * load function. A collector restarts a load loop each time the sign-in state flips. The loop
 * reloads on a timer, or sooner when refresh, reload or startFastWindow queue a request in a
 * conflated channel. Returning to the foreground after a long absence calls refresh. A successful
 * load that changes the plan or subscription status, after details were already shown, emits on
 * subscriptionChanges.
 */
package com.welterex.neo.account.core

import com.welterex.neo.account.AccountDetails
import com.welterex.neo.account.AccountDetailsRepository
import com.welterex.neo.account.AccountDetailsStatus
import com.welterex.neo.account.SessionStatus
import com.welterex.neo.failure.toFailure
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class ServerAccountDetailsRepository(
    private val session: StateFlow<SessionStatus>,
    private val load: suspend () -> AccountDetails?,
    applicationActive: Flow<Boolean>,
    scope: CoroutineScope,
    private val clock: Clock,
) : AccountDetailsRepository {
    private val mutableStatus = MutableStateFlow<AccountDetailsStatus>(AccountDetailsStatus.NotLoaded)
    override val status = mutableStatus.asStateFlow()

    /**
     * Conflated, so any number of requests made during a load collapse into one pending request.
     */
    private val requests = Channel<Unit>(Channel.CONFLATED)
    /**
     * The buffer of one lets tryEmit succeed without suspending. A second emit while that slot is
     * still full is dropped.
     */
    private val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val subscriptionChanges: SharedFlow<Unit> = changes.asSharedFlow()

    @Volatile
    private var loadedAt: Instant? = null

    /**
     * Windows leave the set when closed or when the session changes. Expired windows stay in the
     * set until then but no longer count.
     */
    private val fastWindows = ConcurrentHashMap.newKeySet<FastWindow>()

    private inner class FastWindow(val end: Instant) : AutoCloseable {
        override fun close() {
            fastWindows.remove(this)
        }
    }

    init {
        scope.launch {
            // collectLatest cancels the running load loop on each flip, so every sign-in starts
            // from NotLoaded with no timestamp, windows or queued request left over.
            session.map { it is SessionStatus.SignedIn }.distinctUntilChanged().collectLatest { signedIn ->
                loadedAt = null
                fastWindows.clear()
                requests.tryReceive()
                mutableStatus.value = AccountDetailsStatus.NotLoaded
                if (signedIn) loadWhileSignedIn()
            }
        }
        scope.launch {
            // Tracks when the app went inactive. For example, a 45-second absence meets the
            // 30-second threshold and calls refresh, which reloads only if the last success was at
            // least 60 seconds ago.
            var awaySince: Instant? = null
            applicationActive.distinctUntilChanged().collect { active ->
                val since = awaySince
                awaySince = if (active) null else clock.now()
                if (active && since != null && clock.now() - since >= AWAY_BEFORE_REFRESH) refresh()
            }
        }
    }

    override fun refresh() {
        val loaded = loadedAt
        // A null loadedAt means nothing has loaded yet or the last load failed, and it always
        // forces a reload.
        if (loaded == null || clock.now() - loaded >= REFRESH_AFTER) reload()
    }

    override fun reload() {
        // Requests made while signed out are dropped.
        if (session.value is SessionStatus.SignedIn) requests.trySend(Unit)
    }

    override fun startFastWindow(): AutoCloseable {
        // The window is returned even when signed out, so callers can always close it. It is then
        // simply not tracked.
        val window = FastWindow(clock.now() + FAST_WINDOW_LENGTH)
        if (session.value is SessionStatus.SignedIn) {
            fastWindows.add(window)
            requests.trySend(Unit)
        }
        return window
    }

    private suspend fun loadWhileSignedIn() {
        loadOnce()
        while (true) {
            val now = clock.now()
            // The interval is chosen once per wait: at most 30 seconds while a fast window is
            // open, otherwise 10 minutes. A request ends the wait early, and a timeout also leads
            // to a load.
            val fastWindowOpen = fastWindows.any { now < it.end }
            val interval = if (fastWindowOpen) FAST_WINDOW_INTERVAL else RELOAD_INTERVAL
            withTimeoutOrNull(interval) { requests.receive() }
            loadOnce()
        }
    }

    private suspend fun loadOnce() {
        // Drops any request queued before this load starts, so it doesn't trigger an immediate
        // repeat.
        requests.tryReceive()
        val previous = mutableStatus.value
        val shown = previous.details()
        mutableStatus.value = if (shown != null) AccountDetailsStatus.Reloading(shown) else AccountDetailsStatus.Loading

        val loaded = try {
            load()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            mutableStatus.value = if (shown != null) {
                AccountDetailsStatus.Stale(shown, cause.toFailure())
            } else {
                AccountDetailsStatus.Failed(cause.toFailure())
            }
            // Clearing the timestamp makes the next refresh reload.
            loadedAt = null
            return
        }

        // No result: keep whatever was shown before this load started.
        if (loaded == null) {
            mutableStatus.value = previous
            return
        }

        loadedAt = clock.now()
        mutableStatus.value = AccountDetailsStatus.Loaded(loaded)
        // A plan change always counts as changed; within the same plan, the subscription status is
        // compared. The first load, with nothing shown, never emits.
        val subscriptionChanged = if (shown?.planId == loaded.planId) {
            shown?.subscription?.status != loaded.subscription?.status
        } else {
            true
        }
        if (shown != null && subscriptionChanged) changes.tryEmit(Unit)
    }

    companion object {
        val RELOAD_INTERVAL = 10.minutes
        val REFRESH_AFTER = 60.seconds
        val FAST_WINDOW_INTERVAL = 30.seconds
        val FAST_WINDOW_LENGTH = 5.minutes
        val AWAY_BEFORE_REFRESH = 30.seconds

        /**
         * Returns the details still on screen for Loaded, Reloading and Stale. NotLoaded, Loading
         * and Failed give null.
         */
        fun AccountDetailsStatus.details(): AccountDetails? =
            when (this) {
                is AccountDetailsStatus.Loaded -> details
                is AccountDetailsStatus.Reloading -> details
                is AccountDetailsStatus.Stale -> details
                else -> null
            }
    }
}
