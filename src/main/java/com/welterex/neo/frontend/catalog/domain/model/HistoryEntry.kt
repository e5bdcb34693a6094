package com.welterex.neo.frontend.catalog.domain.model

import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import java.nio.file.Path

/**
 * One entry in the chat history.
 *
 * Identity is `(backendId, sessionId)` — see [HistoryEntryKey].
 */
data class HistoryEntry(
    val backendId: String,
    val sessionId: BackendSessionId,
    val cwd: Path,
    val title: String?,
    val updatedAtMillis: Long,
    val state: HistoryEntryState,
)
