package com.welterex.neo.frontend.agent.domain.model

import com.welterex.neo.agent.maintenance.AgentInstallation

/**
 * The agent installations detected on this machine: the managed binary, if any, plus the
 * vendor binaries keyed by id.
 */
data class AgentInstallations(
    val managed: AgentInstallation? = null,
    val vendors: Map<String, AgentInstallation> = emptyMap(),
)
