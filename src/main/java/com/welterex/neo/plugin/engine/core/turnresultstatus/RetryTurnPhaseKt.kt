/*
 * Maps journal updates to retry phases: each TurnRetried emits AttemptStarted and arms a flag, and
 * the next event of any other kind emits one AttemptWorking.
 */
package com.welterex.neo.plugin.engine.core.turnresultstatus

import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.EngineJournal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Emits [RetryTurnPhase.AttemptStarted] for every [EngineEvent.TurnRetried], then
 * [RetryTurnPhase.AttemptWorking] once for the first other event that follows it.
 */
internal fun EngineJournal.retriedTurnPhases(): Flow<RetryTurnPhase> = flow {
    var attemptStarted = false
    updates().collect { stored ->
        if (stored.event is EngineEvent.TurnRetried) {
            emit(RetryTurnPhase.AttemptStarted)
            attemptStarted = true
        } else if (attemptStarted) {
            emit(RetryTurnPhase.AttemptWorking)
            // Disarming keeps further events silent until another TurnRetried arrives; two retries
            // in a row emit AttemptStarted twice.
            attemptStarted = false
        }
    }
}
