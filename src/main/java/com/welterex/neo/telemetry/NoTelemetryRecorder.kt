/*
 * Discards every event. It never calls the configuration lambda, so whatever that lambda would
 * compute is never built.
 */
package com.welterex.neo.telemetry

object NoTelemetryRecorder : TelemetryRecorder {
    override fun record(
        name: TelemetryEventName,
        kind: OccurrenceKind,
        correlation: EventCorrelation,
        subject: Map<String, TelemetryValue>,
        configuration: () -> EventConfiguration,
        outcome: EventOutcome?,
    ) = Unit
}
