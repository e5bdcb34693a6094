/*
 * Publishes whether the server answers by polling isReachable every 30 seconds while the
 * application is active. One coroutine watches the session's signed-in flag, and collectLatest
 * cancels the running poll loop on each change and starts a new one. Thrown failures other than
 * cancellation count as Offline.
 */
package com.welterex.neo.account.core.access

import com.welterex.neo.account.ConnectivityStatus
import com.welterex.neo.account.ConnectivityStatus.Checking
import com.welterex.neo.account.ConnectivityStatus.Offline
import com.welterex.neo.account.ConnectivityStatus.Online
import com.welterex.neo.account.ConnectivityTracker
import com.welterex.neo.account.SessionStatus
import com.welterex.neo.account.SessionStatus.SignedIn

import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class ServerConnectivityTracker(
    private val isReachable: suspend () -> Boolean,
    session: StateFlow<SessionStatus>,
    applicationActive: StateFlow<Boolean>,
    scope: CoroutineScope,
) : ConnectivityTracker {
    private val mutableStatus = MutableStateFlow<ConnectivityStatus>(Checking)
    override val status: StateFlow<ConnectivityStatus> =
        mutableStatus.asStateFlow()

    init {
        scope.launch {
            session.map { it is SignedIn }
                .distinctUntilChanged()
                .collectLatest { signedIn ->
                    if (!signedIn) {
                        // Only a sign-out resets to Checking; after sign-in the last Online or
                        // Offline value stays until the next probe.
                        mutableStatus.value = Checking
                    }
                    applicationActive.first { it }
                    while (true) {
                        mutableStatus.value = if (ask()) Online else Offline
                        delay(CHECK_EVERY)
                        // Suspends while the application is inactive, so no probe runs in the
                        // background; when it becomes active, the loop probes at once.
                        applicationActive.first { it }
                    }
                }
        }
    }

    private suspend fun ask(): Boolean =
        try {
            isReachable()
        } catch (throwable: CancellationException) {
            // Rethrown so that collectLatest can cancel the loop on a session change, rather than
            // the cancellation being logged as Offline.
            throw throwable
        } catch (throwable: Exception) {
            logger.warn(throwable) { "Checking whether the plugin server answers failed" }
            false
        }

    companion object {
        private val CHECK_EVERY = 30.seconds
    }
}
