/*
 * Parses a "~" range and tests versions against it, using AgentVersion ordering for both bounds.
 */
package com.welterex.neo.plugin.agent.managed.runtime.update

/** A `~` version range: allows versions from the floor up to, but not including, the next minor version. */
internal class TildeRange private constructor(private val floor: AgentVersion) {
    fun allows(version: AgentVersion, includePrerelease: Boolean): Boolean {
        // Example: ~1.4.2 admits 1.4.2 through 1.4.x but rejects 1.5.0-0 and above.
        if (version < floor || version >= floor.nextMinor()) return false
        // Prereleases pass only when requested or when they share the floor's core: ~1.4.2-beta
        // admits 1.4.2-rc.
        return !version.isPrerelease || includePrerelease || version.sameCore(floor)
    }

    companion object {
        fun parse(value: String): TildeRange? {
            val trimmed = value.trim()
            if (!trimmed.startsWith('~')) return null
            val floor = AgentVersion.parse(trimmed.drop(1)) ?: return null
            return TildeRange(floor)
        }
    }
}
