/*
 * Declares one suspending query reporting the agent's current installation state.
 */
package com.welterex.neo.agent.maintenance

interface AgentMaintenance {
    suspend fun inspect(): AgentInstallation
}
