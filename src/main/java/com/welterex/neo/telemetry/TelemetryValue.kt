package com.welterex.neo.telemetry

/**
 * A typed fact recorded with an event, as part of its subject or its
 * configuration.
 */
sealed interface TelemetryValue {

    /**
     * Nothing could be stated.
     */
    data object Unavailable : TelemetryValue

    /**
     * Nobody can say yet.
     */
    data object Unknown : TelemetryValue

    /**
     * A statement that something is so, or is not.
     */
    data class Flag(val value: Boolean) : TelemetryValue

    /**
     * A count.
     */
    data class Count(val value: Long) : TelemetryValue

    /**
     * A single text value.
     */
    data class Text(val value: String) : TelemetryValue

    /**
     * A set of values true together.
     */
    data class Items(val values: Set<String>) : TelemetryValue
}
