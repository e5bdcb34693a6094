/*
 * In-memory overlay state: per-session records keyed by backend and session id, plus the set of
 * collapsed paths.
 */
package com.welterex.neo.frontend.catalog.repository.overlay

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.catalog.domain.model.SessionRecord
import java.nio.file.Path

data class HistoryOverlays(
    val sessions: Map<HistoryEntryKey, SessionRecord> = emptyMap(),
    val collapsed: Set<Path> = emptySet(),
)
