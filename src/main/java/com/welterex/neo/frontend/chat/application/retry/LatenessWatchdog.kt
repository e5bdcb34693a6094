/*
 * Turns a chat session's journal into a stream of lateness alarms. latenessSignals projects the
 * journal into engine runtime state and strips its updates down to bare ticks, then hands both to
 * detect along with the caller's awaiting-input flow. detect folds working and awaiting into one
 * armed flag. While armed, it collects the ticks, restarts a delay on each one and emits Unit when
 * a delay completes.
 */
package com.welterex.neo.frontend.chat.application.retry

import com.welterex.neo.plugin.engine.core.ChatSession
import com.welterex.neo.plugin.engine.core.EngineStatusReducer
import com.welterex.neo.plugin.engine.core.RuntimeState
import com.welterex.neo.plugin.engine.core.project
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.transformLatest

/**
 * Per-session debounce timer that detects prolonged agent inactivity.
 *
 * Operates as a pure function of streams: we combine the projected engine
 * runtime state with the session journal's updates and re-schedule a single
 * timer on every journal event. Once an event is received the previous
 * timer is replaced by a new one. If the timer survives uninterrupted for
 * [thresholdMs] while the session is still in a working state
 * (`isWorking()` from the engine projection) and no turn is waiting for user
 * input, a [Unit] is emitted.
 */
class LatenessWatchdog(
    private val thresholdMs: Long = DEFAULT_THRESHOLD_MS,
) {
    /**
     * Emits a [Unit] each time the session has stayed idle (working but
     * without any journal activity) for [thresholdMs]. The watchdog tears
     * down its lateness timer as soon as either:
     *   - The engine is no longer working, or
     *   - The user is awaiting input.
     */
    fun latenessSignals(
        session: ChatSession,
        awaitingUser: Flow<Boolean>,
    ): Flow<Unit> {
        // Reduces the journal into a Flow of RuntimeState, which is read only through isWorking.
        val engineState = session.journal.project(EngineStatusReducer())
        // Update contents are dropped, so only the arrival of an update counts as a life sign.
        val journalUpdates = session.journal.updates().map { Unit }
        return detect(
            engineState = engineState,
            lifeSigns = journalUpdates,
            awaitingUser = awaitingUser,
        )
    }

    /**
     * Detector working on plain streams:
     *   - [engineState] = the engine runtime state; armed while it is working
     *   - [lifeSigns] = each emission restarts the lateness timer
     *   - [awaitingUser] = true while the user is awaiting input, which disarms the timer
     */
    internal fun detect(
        engineState: Flow<RuntimeState>,
        lifeSigns: Flow<Unit>,
        awaitingUser: Flow<Boolean>,
    ): Flow<Unit> = kotlinx.coroutines.flow.combine(
        engineState.map { it.isWorking },
        awaitingUser,
    ) { isWorking, isAwaiting ->
        // Only arm when the engine claims to be working and the user is not pending.
        isWorking && !isAwaiting
    }.distinctUntilChanged()
        .transformLatest { armed ->
            if (!armed) {
                // Emits nothing, but running this branch makes transformLatest cancel the armed
                // branch, including any pending delay. distinctUntilChanged keeps repeated true
                // values from restarting the timer.
                emitAll(kotlinx.coroutines.flow.emptyFlow<Unit>())
            } else {
                // While armed, every life sign restarts the timer: mapLatest
                // cancels the pending delay when a new event arrives.
                emitAll(
                    lifeSigns.mapLatest {
                        // With the 600000 ms default, ticks at 0 and 240000 ms give one emission
                        // at 840000 ms if no other tick or disarm arrives. Arming alone starts no
                        // delay.
                        delay(thresholdMs)
                        Unit
                    }
                )
            }
        }

    /**
     * DEFAULT_THRESHOLD_MS works out to 600000 ms.
     */
    companion object {
        /** 10 minutes. */
        const val DEFAULT_THRESHOLD_MS = 10 * 60 * 1_000L
    }
}
