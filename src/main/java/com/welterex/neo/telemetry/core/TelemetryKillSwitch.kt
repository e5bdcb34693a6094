/*
 * Stores the telemetry off switch as a boolean setting under KEY, re-read from the registry on
 * every check rather than cached.
 */
package com.welterex.neo.telemetry.core

import com.welterex.neo.plugin.settings.SettingsRegistry
import com.welterex.neo.plugin.settings.WriteOutcome

/**
 * The user-facing "telemetry off", stored as a setting in [SettingsRegistry].
 */
class TelemetryKillSwitch(private val settings: SettingsRegistry) {

    /** `true` when the user has turned telemetry off. Defaults to `false`: enabled unless stated otherwise. */
    val engaged: Boolean
        get() = settings.readFlag(KEY) == true

    /** Turns collection off by writing the setting. */
    fun engage(): WriteOutcome = settings.write(KEY, "true")

    /**
     * Writes an explicit false rather than removing the key; engaged treats that the same as an
     * unset flag.
     */
    fun disengage(): WriteOutcome = settings.write(KEY, "false")

    companion object {
        const val KEY: String = "neo.telemetry.disabled"
    }
}
