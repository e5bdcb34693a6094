/*
 * Separates a status not yet checked from a checked one, whose installation may still be absent.
 */
package com.welterex.neo.frontend.agent.presentation.state

import com.welterex.neo.agent.maintenance.AgentInstallation

/**
 * Presentation state for a managed agent installation. [Checked] carries the resolved
 * installation, or `null` when there is none.
 */
sealed interface ManagedInstallationStatus {
    /**
     * Singleton state used before any check has run.
     */
    data object NotChecked : ManagedInstallationStatus
    data class Checked(val installation: AgentInstallation?) : ManagedInstallationStatus
}
