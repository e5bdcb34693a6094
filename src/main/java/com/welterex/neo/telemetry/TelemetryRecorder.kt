package com.welterex.neo.telemetry

/**
 * Records telemetry occurrences from the moments that make them.
 */
interface TelemetryRecorder {

    /**
     * Records one occurrence.
     *
     * @param name What the moment was.
     * @param kind What kind of occurrence this is.
     * @param correlation Which other records it relates to, when it has any.
     * @param subject Facts about what the moment happened to.
     * @param configuration Supplies the configuration at the moment.
     * @param outcome What became of the occurrence, when it became anything.
     */
    fun record(
        name: TelemetryEventName,
        kind: OccurrenceKind,
        correlation: EventCorrelation = EventCorrelation(),
        subject: Map<String, TelemetryValue> = emptyMap(),
        configuration: () -> EventConfiguration = { EventConfiguration.None },
        outcome: EventOutcome? = null,
    )
}
