/*
 * Folds stored journal events into a state that records whether a session is ready and the outcome
 * carried by the last event. SessionReady and session-ending events reset the state. While the
 * session is ready, every other event replaces status, so an event with no outcome clears it back
 * to null.
 */
package com.welterex.neo.plugin.engine.core.turnresultstatus

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.StopReason
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.Reducer
import com.welterex.neo.plugin.engine.core.StoredEngineEvent

/** Folds journal events into the outcome of the latest turn. */
internal class TurnResultStatusReducer : Reducer<TurnResultStatusState> {

    override val initialState: TurnResultStatusState = TurnResultStatusState()

    /**
     * Order matters: SessionReady is checked before the ready flag, so it always reopens tracking.
     * Example: while ready, a TurnFinished with CANCELLED gives status null, not Succeeded, and a
     * Cancelled status comes only from CancelRequested.
     */
    override fun fold(state: TurnResultStatusState, event: StoredEngineEvent): TurnResultStatusState =
        when {
            // A SessionReady starts tracking afresh.
            (event.event as? EngineEvent.FromBackend)?.event is BackendEvent.SessionReady ->
                TurnResultStatusState(ready = true)

            // A session-ending event resets the state until the next SessionReady.
            event.event.endsSession() ->
                TurnResultStatusState(ready = false)

            // Events before the session is ready are ignored.
            !state.ready -> state

            else -> TurnResultStatusState(ready = true, status = when (val engineEvent = event.event) {
                is EngineEvent.TurnFailed -> TurnStatus.Failed(engineEvent.failure)
                is EngineEvent.CancelRequested -> TurnStatus.Cancelled
                is EngineEvent.FromBackend -> when (val backendEvent = engineEvent.event) {
                    is BackendEvent.TurnFinished ->
                        if (backendEvent.stopReason == StopReason.CANCELLED) null else TurnStatus.Succeeded
                    else -> null
                }
                else -> null
            })
        }
}
