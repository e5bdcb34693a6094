/*
 * Decides whether an engine event ends the session: an explicit termination, or a session failure
 * relayed from the backend.
 */
@file:JvmName("DefaultEngineRuntimeKt")

package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.BackendEvent

internal fun EngineEvent.endsSession(): Boolean {
    return when (this) {
        is EngineEvent.SessionTerminated -> true
        is EngineEvent.FromBackend -> event is BackendEvent.SessionFailed
        else -> false
    }
}
