/*
 * Maps each stored engine event to the chat's runtime state: loading, busy, cancelling, ready, or
 * a session failure that carries a detail message. The fold starts from Ready and is applied one
 * event at a time. Once a failure state is reached, every later event is ignored.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.BackendEvent

/** Folds session and turn lifecycle events into the chat's [RuntimeState]. */
internal class EngineStatusReducer : Reducer<RuntimeState> {
    override val initialState: RuntimeState = RuntimeState.Ready

    override fun fold(state: RuntimeState, event: StoredEngineEvent): RuntimeState {
        // A failure is terminal. Once isFailure holds, even SessionReady or TurnFinished returns
        // the state unchanged, so replaying a journal stops moving at its first failure.
        if (state.isFailure) {
            return state
        }
        // TurnFailed while Loading keeps Loading; otherwise it gives Ready. Example: Busy, then
        // CancelRequested, gives Cancelling.
        return when (val engineEvent = event.event) {
            is EngineEvent.SessionLoadStarted -> RuntimeState.Loading
            is EngineEvent.UserMessageAdded -> RuntimeState.Busy
            is EngineEvent.TurnRetried -> RuntimeState.Busy
            // Only a busy turn moves to `Cancelling`; a cancel at any other time leaves the state as it was.
            is EngineEvent.CancelRequested ->
                if (state == RuntimeState.Busy) RuntimeState.Cancelling else state
            is EngineEvent.TurnFailed -> if (state == RuntimeState.Loading) state else RuntimeState.Ready
            is EngineEvent.SessionTerminated -> RuntimeState.SessionFailed(SESSION_ENDED)
            is EngineEvent.FromBackend -> when (val backendEvent = engineEvent.event) {
                is BackendEvent.SessionReady -> RuntimeState.Ready
                is BackendEvent.TurnFinished -> RuntimeState.Ready
                is BackendEvent.SessionFailed -> RuntimeState.SessionFailed(backendEvent.failure.detail)
                is BackendEvent.AgentTurnStarted -> RuntimeState.Busy
                is BackendEvent.AgentTurnEnded ->
                    if (state.isWorking) RuntimeState.Ready else state
                else -> state
            }
            else -> state
        }
    }

    companion object {
        /** Failure detail used when the session has been terminated. */
        const val SESSION_ENDED = "This session has ended; the chat is read-only"
    }
}
