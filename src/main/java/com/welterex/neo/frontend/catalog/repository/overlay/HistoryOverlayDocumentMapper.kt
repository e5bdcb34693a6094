/*
 * Converts between the stored overlay document and the in-memory history overlays. Reading merges
 * legacy alias-only maps with full session records and parses the collapsed paths. Writing emits
 * only full records, grouped by backend. Invalid paths are logged and dropped instead of failing
 * the whole load.
 */
package com.welterex.neo.frontend.catalog.repository.overlay

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.catalog.domain.model.SessionRecord
import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import java.nio.file.InvalidPathException
import java.nio.file.Path

internal object HistoryOverlayDocumentMapper {
    fun toDomain(document: HistoryOverlayDocument): HistoryOverlays {
        // Alias-only entries; full session entries below take precedence on the same key.
        val legacySessions = document.aliases.flatMap { (backendId, sessions) ->
            sessions.mapNotNull { (sessionId, alias) ->
                alias?.takeIf(String::isNotBlank)?.let {
                    HistoryEntryKey(backendId, BackendSessionId(sessionId)) to
                        SessionRecord(cwd = null, title = null, alias = it, updatedAtMillis = 0L)
                }
            }
        }.toMap()
        val sessions = document.sessions.flatMap { (backendId, sessions) ->
            sessions.mapNotNull { (sessionId, record) ->
                record?.let { HistoryEntryKey(backendId, BackendSessionId(sessionId)) to toRecord(it) }
            }
        }.toMap()
        // On duplicate keys the right-hand map wins, so a full record replaces the legacy entry
        // entirely: alias "a" under aliases plus a record with a blank alias yields no alias at
        // all.
        return HistoryOverlays(
            sessions = legacySessions + sessions,
            collapsed = document.collapsed.mapNotNullTo(LinkedHashSet()) { it?.let(::parsePath) },
        )
    }

    /**
     * No aliases section is written, so after a round trip former alias-only entries persist as
     * session records with updatedAt 0.
     */
    fun toDocument(overlays: HistoryOverlays): HistoryOverlayDocument =
        HistoryOverlayDocument(
            sessions = overlays.sessions.entries
                .groupBy({ it.key.backendId }, { it.key.sessionId.value to it.value.toDocument() })
                .mapValues { (_, records) -> records.toMap() },
            collapsed = overlays.collapsed.map(Path::toString),
        )

    private fun toRecord(document: SessionDocument): SessionRecord =
        SessionRecord(
            cwd = document.cwd?.let(::parsePath),
            title = document.title?.takeIf(String::isNotBlank),
            alias = document.alias?.takeIf(String::isNotBlank),
            updatedAtMillis = document.updatedAt ?: 0L,
            hidden = document.hidden == true,
        )

    private fun SessionRecord.toDocument(): SessionDocument =
        SessionDocument(
            cwd = cwd?.toString(),
            title = title,
            alias = alias,
            updatedAt = updatedAtMillis,
            // Only persist the flag when it is set.
            hidden = hidden.takeIf { it },
        )

    /**
     * Returning null confines a bad path to its own cwd or collapsed entry.
     */
    private fun parsePath(raw: String): Path? =
        try {
            Path.of(raw)
        } catch (ex: InvalidPathException) {
            logger.warn(ex) { "Dropping invalid path in history overlays" }
            null
        }
}
