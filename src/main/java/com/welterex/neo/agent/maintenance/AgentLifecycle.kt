/*
 * Extends inspection with installing and updating; checkForUpdate takes an Installed value, which
 * comes from inspect or install.
 */
package com.welterex.neo.agent.maintenance

import kotlinx.coroutines.flow.StateFlow

interface AgentLifecycle : AgentMaintenance {
    suspend fun install(): AgentInstallation.Installed

    suspend fun checkForUpdate(installed: AgentInstallation.Installed): AgentUpdateAvailability

    suspend fun update(): AgentUpdateOutcome

    val progress: StateFlow<String?>
}
