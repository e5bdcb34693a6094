/*
 * Gson form of one backend entry; every field is nullable so parsing can reject absent values, and
 * `of` copies an entry for writing.
 */
package com.welterex.neo.agent.maintenance.core.config

import com.welterex.neo.agent.maintenance.config.AgentConfigEntry

internal class BackendJson(
    val displayName: String?,
    val command: String?,
    val args: List<String>?,
    val env: Map<String, String>?,
) {
    companion object {
        fun of(entry: AgentConfigEntry) = BackendJson(entry.displayName, entry.command, entry.args, entry.environment)
    }
}
