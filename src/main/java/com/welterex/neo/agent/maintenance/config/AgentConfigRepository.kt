/*
 * Suspending contract for the agent entries kept in a config file, with a revision exposed as a
 * StateFlow.
 */
package com.welterex.neo.agent.maintenance.config

import java.nio.file.Path

import kotlinx.coroutines.flow.StateFlow

interface AgentConfigRepository {
    val revision: StateFlow<Long>
    val configFile: Path

    suspend fun ensureConfigFile(): Path

    suspend fun add(entry: AgentConfigEntry)

    suspend fun restoreInitialDefaults()

    suspend fun syncEdits()
}
