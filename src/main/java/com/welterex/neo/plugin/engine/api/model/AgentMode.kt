package com.welterex.neo.plugin.engine.api.model

/** A backend agent mode. */
public data class AgentMode(
    val id: AgentModeId,
    val name: String,
    val description: String? = null,
)
