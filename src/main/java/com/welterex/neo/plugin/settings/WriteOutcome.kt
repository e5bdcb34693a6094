package com.welterex.neo.plugin.settings

/** What [SettingsRegistry] did with a write request: stored the value, or refused it. */
sealed interface WriteOutcome {

    /** Stored the value. */
    data object Applied : WriteOutcome

    /** Refused the write. */
    data class Refused(val reason: RefusalReason) : WriteOutcome
}
