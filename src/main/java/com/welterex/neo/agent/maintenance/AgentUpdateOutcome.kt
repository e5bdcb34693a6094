/*
 * Either the versions before and after an update, or the unchanged current version.
 */
package com.welterex.neo.agent.maintenance

sealed interface AgentUpdateOutcome {
    data class Updated(val before: String, val after: String) : AgentUpdateOutcome

    data class AlreadyCurrent(val version: String) : AgentUpdateOutcome
}
