package com.welterex.neo.plugin.engine.core.turnresultstatus

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.EngineJournal
import com.welterex.neo.plugin.engine.core.project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

/** Whether this event ends the session. */
internal fun EngineEvent.endsSession(): Boolean =
    this is EngineEvent.SessionTerminated ||
            (this as? EngineEvent.FromBackend)?.event is BackendEvent.SessionFailed

/**
 * Turn outcomes folded by [TurnResultStatusReducer], skipping states without a status.
 */
internal fun EngineJournal.turnOutcomes(): Flow<TurnStatus> =
    project(TurnResultStatusReducer()).mapNotNull { it.status }
