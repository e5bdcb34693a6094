package com.welterex.neo.telemetry.core

/**
 * Where an event's delivery happens: off the caller's thread.
 *
 * [submit] never reports success on a delivery it did not enqueue, and never blocks the caller while
 * waiting for room. [close] reports how many accepted events were left undelivered.
 */
internal interface EventDispatch {

    /** @return `true` when the event was taken, `false` when it was dropped. */
    fun submit(task: () -> Unit): Boolean

    /** @return the number of accepted events that were never delivered. */
    fun close(): Int
}
