/*
 * Forwards backend events to a single sink; a shared lock serializes attach, emit and complete, so
 * draining the backlog never interleaves with new events.
 */
package com.welterex.neo.plugin.engine.api.backend

import com.welterex.neo.plugin.engine.api.model.BackendEvent

import kotlin.collections.ArrayDeque

/**
 * Thread-safe event forwarder. Events emitted before a sink is attached are kept in a backlog and
 * delivered in order on attach; events emitted after completion are dropped.
 */
internal class BackendEventOutlet {
    private val lock = Any()
    private var sink: BackendEventSink? = null
    private var completed = false
    private val backlog = ArrayDeque<BackendEvent>()

    fun attach(sink: BackendEventSink) = synchronized(lock) {
        // A second attach throws IllegalStateException.
        check(this.sink == null) { "Sink is already attached" }
        this.sink = sink
        while (backlog.isNotEmpty()) sink.emit(backlog.removeFirst())
        // Completion that happened before attach is replayed after the backlog has drained.
        if (completed) sink.complete()
    }

    fun emit(event: BackendEvent) = synchronized(lock) {
        // The backlog is used only when no sink exists, because sink.emit returns Unit rather than
        // null.
        if (!completed) sink?.emit(event) ?: backlog.addLast(event)
    }

    fun complete() = synchronized(lock) {
        // Repeat calls do nothing.
        if (!completed) {
            completed = true
            sink?.complete()
        }
    }
}
