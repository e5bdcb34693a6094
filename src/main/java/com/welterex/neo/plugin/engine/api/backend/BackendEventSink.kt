/*
 * BackendEventOutlet calls emit once per event and calls complete once at the end.
 */
package com.welterex.neo.plugin.engine.api.backend

import com.welterex.neo.plugin.engine.api.model.BackendEvent

/**
 * Receives the events of a backend session and its completion.
 */
interface BackendEventSink {
    fun emit(event: BackendEvent)
    fun complete()
}
