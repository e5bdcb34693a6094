/*
 * Keeps rendered events in the store and has the repeated action hand them to the transfer. accept
 * renders and appends each event, and deliver closes the open batch and offers all batches. close
 * flips the shared closed flag, stops the schedule, closes the last batch and releases the
 * transport.
 */
package com.welterex.neo.telemetry.delivery

import com.welterex.neo.telemetry.TelemetryEvent
import com.welterex.neo.telemetry.TelemetrySink
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Retains events in the event store and, on its own schedule, closes the current
 * batch and offers the retained batches: a batch the destination takes is
 * released, one it refuses stays for the deliveries that follow.
 */
class DeliveringTelemetrySink internal constructor(
    private val events: RetainedEvents,
    private val transfer: EventTransfer,
    private val delivery: RepeatedAction,
) : TelemetrySink {
    /**
     * Set only once, by close. accept reads it to drop events after closing, and compareAndSet
     * makes any later close return at once.
     */
    private val closed = AtomicBoolean(false)

    /** Begins offering the retained events on the work's own schedule. */
    internal fun startDelivering() =
        delivery.start(::deliver)

    /** Renders [event] and appends it to the store. */
    override fun accept(event: TelemetryEvent) {
        if (closed.get()) return
        // A render or append failure is logged and swallowed, so the caller never sees it and that
        // one event is lost.
        runCatching { events.append(event.render()) }
            .onFailure { logger.warn(it) { "Cannot retain ${event.name.value}" } }
    }

    /** Stops the work, closes the store, and releases the transport; later records are dropped. */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // The schedule is stopped before the transport is released. A stop failure is only logged,
        // so the rest of close still runs.
        runCatching { delivery.stop() }
            .onFailure { logger.warn(it) { "Cannot stop delivering" } }
        // Leaves the events since the last delivery in a closed batch in the store instead of an
        // open one.
        runCatching { events.closeBatch() }
            .onFailure { logger.warn(it) { "Cannot close the current batch" } }
        runCatching { transfer.close() }
            .onFailure { logger.warn(it) { "Cannot release the transport" } }
    }

    /**
     * Closes the current batch, so the events recorded since the previous delivery are
     * offered too, and offers every retained batch.
     */
    private fun deliver() {
        runCatching {
            // Closing first is what puts the events since the previous delivery into the batches
            // that transfer sees. A failure in either step is logged rather than thrown out of the
            // scheduled action.
            events.closeBatch()
            transfer.transfer(events)
        }.onFailure { logger.warn(it) { "Cannot offer the retained events" } }
    }
}
