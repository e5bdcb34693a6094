/*
 * Tells whether an event has no configuration, one stated as named values, or one it could not
 * state.
 */
package com.welterex.neo.telemetry

sealed interface EventConfiguration {

    data object None : EventConfiguration

    data class Values(val values: Map<String, TelemetryValue>) : EventConfiguration

    /** The event has a configuration, but none of it was available to state. */
    data object Unavailable : EventConfiguration
}
