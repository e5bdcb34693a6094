/*
 * Models the three results of checking the agent's installation, so callers handle a failed read
 * separately from absence.
 */
package com.welterex.neo.agent.maintenance

import com.welterex.neo.failure.Failure

/** What is known about the agent's installation on the device. */
sealed interface AgentInstallation {
    /**
     * Carries the installed version as plain text.
     */
    data class Installed(val version: String) : AgentInstallation

    /** Not installed; this is a state, not an error. */
    data object NotInstalled : AgentInstallation

    /**
     * Whether the agent is installed could not be determined. Kept apart from
     * [NotInstalled].
     */
    data class Unreadable(val failure: Failure) : AgentInstallation
}
