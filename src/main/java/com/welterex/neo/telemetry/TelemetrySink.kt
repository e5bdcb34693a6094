package com.welterex.neo.telemetry

/**
 * Accepts assembled events and delivers them somewhere.
 */
interface TelemetrySink {

    /**
     * Accepts one assembled occurrence.
     */
    fun accept(event: TelemetryEvent)

    /**
     * Releases what the sink holds.
     */
    fun close()
}
