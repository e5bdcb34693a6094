/*
 * Records telemetry events while keeping both the work and its failures off the caller's path.
 * record resolves the kill switch, time, configuration and account, then submits a closure. On the
 * dispatch worker, deliver builds the TelemetryEvent, reducing any failure detail, and passes it
 * to the sink. The drops counter is shared by callers, the worker and close. close belongs after
 * the last record, since it stops the dispatch before closing the sink.
 */
package com.welterex.neo.telemetry.core

import com.welterex.neo.telemetry.EventConfiguration
import com.welterex.neo.telemetry.EventCorrelation
import com.welterex.neo.telemetry.EventOutcome
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.telemetry.TelemetryContext
import com.welterex.neo.telemetry.TelemetryEvent
import com.welterex.neo.telemetry.TelemetryEventName
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.telemetry.TelemetrySink
import com.welterex.neo.telemetry.TelemetryValue

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Assembles telemetry events and hands them to a [TelemetrySink].
 *
 * [record] does little on the caller's thread: a kill-switch read, the timestamp, the configuration
 * snapshot and the account, then one submit to [EventDispatch]. Assembly and delivery happen on the
 * dispatch worker. A full or closed queue drops the event instead of waiting, and drops are counted.
 *
 * [record] catches [Throwable], not [Exception], so no failure in the kill switch, the assembler or the
 * sink surfaces on the caller's own path.
 */
class DefaultTelemetryRecorder internal constructor(
    private val sink: TelemetrySink,
    private val context: TelemetryContext,
    private val killSwitch: TelemetryKillSwitch,
    private val dispatch: EventDispatch,
    private val clock: () -> Long,
    private val occurrenceId: () -> String,
    private val accountUid: () -> String?,
    val runId: String,
) : TelemetryRecorder, AutoCloseable {

    /**
     * Default wiring: a queue of QUEUE_CAPACITY, wall-clock milliseconds, and random UUIDs for
     * each occurrence and for runId. runId is drawn once, so every event from one recorder shares
     * it.
     */
    constructor(
        sink: TelemetrySink,
        context: TelemetryContext,
        killSwitch: TelemetryKillSwitch,
        accountUid: () -> String? = { null },
    ) : this(
        sink = sink,
        context = context,
        killSwitch = killSwitch,
        dispatch = QueueingEventDispatch(QUEUE_CAPACITY),
        clock = System::currentTimeMillis,
        occurrenceId = { UUID.randomUUID().toString() },
        accountUid = accountUid,
        runId = UUID.randomUUID().toString(),
    )

    /**
     * Written from callers' threads, the dispatch worker and close at once, hence atomic.
     */
    private val drops = AtomicLong(0)

    /** How many events were dropped or never delivered. */
    val droppedEvents: Long get() = drops.get()

    override fun record(
        name: TelemetryEventName,
        kind: OccurrenceKind,
        correlation: EventCorrelation,
        subject: Map<String, TelemetryValue>,
        configuration: () -> EventConfiguration,
        outcome: EventOutcome?,
    ) {
        try {
            // Read on every call, so turning telemetry off applies to the next record; events
            // skipped here are not counted as drops.
            if (killSwitch.engaged) return

            // Resolved on the caller's thread, because it reads live state and can throw.
            val occurredAt = clock()
            // A throwing supplier still yields an event, marked Unavailable, rather than a drop.
            val configured = try {
                configuration()
            } catch (throwable: Throwable) {
                EventConfiguration.Unavailable
            }
            val account = try {
                accountUid()
            } catch (throwable: Throwable) {
                null
            }

            // The closure captures only resolved values, so the worker never calls the caller's
            // suppliers; occurrenceId is the only supplier it runs.
            val accepted = dispatch.submit {
                deliver(name, kind, correlation, subject, configured, outcome, occurredAt, account)
            }
            // With the default dispatch, false means the queue was full or already closed.
            if (!accepted) drops.incrementAndGet()
        } catch (throwable: Throwable) {
            drops.incrementAndGet()
            logger.warn(throwable) { "Failed to record ${name.value}" }
        }
    }

    /** Assembles the event and passes it to the sink; runs on the dispatch worker. */
    private fun deliver(
        name: TelemetryEventName,
        kind: OccurrenceKind,
        correlation: EventCorrelation,
        subject: Map<String, TelemetryValue>,
        configuration: EventConfiguration,
        outcome: EventOutcome?,
        occurredAtMillis: Long,
        account: String?,
    ) {
        // Assembly is guarded too: a failure here must cost us one event, not take the whole worker down.
        val event = try {
            // Outcome detail is reduced here on the worker, which keeps the regex passes off the
            // caller's thread.
            TelemetryEvent(
                name = name,
                occurrenceId = occurrenceId(),
                occurredAtMillis = occurredAtMillis,
                runId = runId,
                kind = kind,
                context = context,
                accountUid = account,
                correlation = correlation,
                subject = subject,
                configuration = configuration,
                outcome = outcome?.withDetailReduced(),
            )
        } catch (throwable: Throwable) {
            drops.incrementAndGet()
            logger.warn(throwable) { "Failed to assemble ${name.value}" }
            return
        }

        try {
            sink.accept(event)
        } catch (throwable: Throwable) {
            // A sink failure is logged and the worker goes on with the next event.
            logger.warn(throwable) { "Telemetry sink refused ${name.value}" }
        }
    }

    /** Closes the dispatch, counts events left undelivered as drops, then closes the sink. */
    override fun close() {
        // Can block while the dispatch drains; with the default dispatch that is at most about 500
        // ms.
        val abandoned = dispatch.close()
        if (abandoned > 0) {
            drops.addAndGet(abandoned.toLong())
            logger.warn { "Closing telemetry left $abandoned event(s) undelivered" }
        }

        try {
            sink.close()
        } catch (throwable: Throwable) {
            logger.warn(throwable) { "Failed to close the telemetry sink" }
        }
    }

    private companion object {
        /**
         * At most this many events wait behind the one being delivered; further submits are
         * refused.
         */
        const val QUEUE_CAPACITY = 256
    }
}
