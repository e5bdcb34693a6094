/*
 * Implements TelemetrySink with no effect: every event vanishes, and close does nothing, so it may
 * be called repeatedly.
 */
package com.welterex.neo.telemetry.core

import com.welterex.neo.telemetry.TelemetryEvent
import com.welterex.neo.telemetry.TelemetrySink

/** A sink that accepts and discards every event. */
internal object DiscardingTelemetrySink : TelemetrySink {
    override fun accept(event: TelemetryEvent) = Unit
    override fun close() = Unit
}
