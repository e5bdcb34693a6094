/*
 * Describes one agent launch: its command, arguments and environment variables.
 */
package com.welterex.neo.agent.maintenance.config

data class AgentConfigEntry(
    val id: String,
    val displayName: String?,
    val command: String,
    val args: List<String>,
    val environment: Map<String, String> = emptyMap(),
) {
    /**
     * Uses id when displayName is null.
     */
    val label: String get() = displayName ?: id
}
