/*
 * Either no earlier run is known, or one was recorded with its version.
 */
package com.welterex.neo.telemetry

sealed interface PreviousRun {
    data object None : PreviousRun

    data class Recorded(
        val version: String,
    ) : PreviousRun
}
