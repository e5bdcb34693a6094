/*
 * Holds an installer phase, either a known AgentInstallPhase or its unmatched raw wire text.
 */
package com.welterex.neo.plugin.agent.managed.runtime

import com.welterex.neo.failure.AgentInstallPhase

sealed interface InstallerPhase {
    data class Known(val phase: AgentInstallPhase) : InstallerPhase
    data class Unrecognized(val wire: String) : InstallerPhase
}
