/*
 * Maps installer result strings to statuses by exact, case-sensitive match on wire.
 */
package com.welterex.neo.plugin.agent.managed.runtime

enum class InstallerResultStatus(val wire: String) {
    INSTALLED("installed"),
    UP_TO_DATE("up-to-date"),
    FAILED("failed"),
    BUSY("busy"),
    ;

    companion object {
        /**
         * Null or any unlisted text, such as "Installed", returns null.
         */
        fun parse(value: String?): InstallerResultStatus? =
            entries.firstOrNull { it.wire == value }
    }
}
