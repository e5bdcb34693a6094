/*
 * Holds one telemetry record request produced from a journal entry. Its fields match the
 * recorder's arguments, with an empty subject and no outcome by default.
 */
package com.welterex.neo.frontend.chat.infrastructure

import com.welterex.neo.telemetry.EventCorrelation
import com.welterex.neo.telemetry.EventOutcome
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.telemetry.TelemetryEventName
import com.welterex.neo.telemetry.TelemetryValue

internal data class JournalTelemetryCall(
    val name: TelemetryEventName,
    val kind: OccurrenceKind,
    val correlation: EventCorrelation,
    val subject: Map<String, TelemetryValue> = emptyMap(),
    val outcome: EventOutcome? = null,
)
