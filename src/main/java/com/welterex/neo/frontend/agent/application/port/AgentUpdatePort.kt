/*
 * Declares a suspending offer that takes an update check and an install action.
 */
package com.welterex.neo.frontend.agent.application.port

import com.welterex.neo.agent.maintenance.AgentUpdateAvailability

/**
 * Application-layer contract for offering a managed-agent update.
 */
interface AgentUpdatePort {
    suspend fun offer(check: suspend () -> AgentUpdateAvailability?, install: () -> Unit)
}
