/*
 * Summarizes one backend session; only the id is required, and the other fields default to null.
 */
package com.welterex.neo.plugin.backend.registry

import com.welterex.neo.plugin.engine.api.model.BackendSessionId

import java.nio.file.Path

data class BackendSessionSummary(
    val sessionId: BackendSessionId,
    val title: String? = null,
    val updatedAt: String? = null,
    val cwd: Path? = null,
)
