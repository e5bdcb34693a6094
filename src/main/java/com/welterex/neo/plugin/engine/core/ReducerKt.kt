/*
 * Folds journal events through a reducer into a state stream, emitting the initial state, each
 * replayed step, then each live step.
 */
package com.welterex.neo.plugin.engine.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** State = f(events): replays the journal from [fromSequence], then follows live updates. */
fun <S> EngineJournal.project(reducer: Reducer<S>, fromSequence: Long = 0L): Flow<S> = flow {
    var state = reducer.initialState
    emit(state)
    val past = read(fromSequence)
    past.forEach {
        state = reducer.fold(state, it)
        emit(state)
    }
    // Live updates start after the last replayed sequence, or at fromSequence when nothing was
    // replayed.
    val cursor = past.lastOrNull()?.sequence?.plus(1) ?: fromSequence
    updates(cursor).collect {
        state = reducer.fold(state, it)
        emit(state)
    }
}
