/*
 * Immutable value holding an identifier, a display name and an AgentInstallation.
 */
package com.welterex.neo.frontend.agent.presentation.state

import com.welterex.neo.agent.maintenance.AgentInstallation

data class ManagedAgentOffer(
    val id: String,
    val displayName: String,
    val installation: AgentInstallation,
)
