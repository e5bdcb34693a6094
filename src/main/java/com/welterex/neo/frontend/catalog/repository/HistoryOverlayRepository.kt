/*
 * Keeps Neo's own metadata about history sessions, plus the set of collapsed working directories,
 * in memory, exposes both through read-only StateFlows, and saves them as a JSON document. Every
 * public mutation becomes a pure transform that goes through one locked update step. That step
 * loads the file once, applies the transform, publishes the result to the flows and then writes it
 * back. Construction starts an identity update, so the file is read and the flows are filled
 * without waiting for a caller.
 */
package com.welterex.neo.frontend.catalog.repository

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.catalog.domain.model.SessionRecord
import com.welterex.neo.frontend.catalog.domain.model.mergedOnto
import com.welterex.neo.frontend.catalog.domain.model.renamedTo
import com.welterex.neo.frontend.catalog.repository.overlay.HistoryOverlayDocument
import com.welterex.neo.frontend.catalog.repository.overlay.HistoryOverlayDocumentMapper
import com.welterex.neo.frontend.catalog.repository.overlay.HistoryOverlays
import com.welterex.neo.frontend.storage.JsonFileStore
import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Owns Neo-owned session metadata overlays, persisted to a JSON file. */
class HistoryOverlayRepository(
    scope: CoroutineScope,
    overlayFile: Path,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private val store = JsonFileStore(overlayFile, HistoryOverlayDocument::class.java, ioDispatcher)
    private val mutex = Mutex()
    /**
     * Guarded by the mutex. It is set even when the read returns null, so the file is read at most
     * once per instance.
     */
    private var loaded = false
    private var overlays = HistoryOverlays()

    private val mutableSessions = MutableStateFlow<Map<HistoryEntryKey, SessionRecord>>(emptyMap())
    private val mutableCollapsed = MutableStateFlow<Set<Path>>(emptySet())
    val sessions: StateFlow<Map<HistoryEntryKey, SessionRecord>> = mutableSessions.asStateFlow()
    val collapsed: StateFlow<Set<Path>> = mutableCollapsed.asStateFlow()

    /**
     * The identity transform forces the lazy load. Because the result equals the freshly loaded
     * overlays, this never writes the file.
     */
    init { scope.launch { update { it } } }

    // These updates mutate one file, so they are serialized by [update]'s [mutex].
    suspend fun replaceListed(backendId: String, listed: Map<BackendSessionId, SessionRecord>) = updateSessions { current ->
        current.filterKeys { it.backendId != backendId } + listed.entries.associate { (id, record) ->
            HistoryEntryKey(backendId, id) to record.mergedOnto(current[HistoryEntryKey(backendId, id)])
        }
    }

    /**
     * The incoming record is merged onto whatever is stored under the key, or onto null when the
     * key is new.
     */
    suspend fun upsert(key: HistoryEntryKey, record: SessionRecord) = updateSessions { it + (key to record.mergedOnto(it[key])) }

    /**
     * When renamedTo yields null, the map is returned unchanged, so the no-op check skips the
     * write.
     */
    suspend fun rename(key: HistoryEntryKey, title: String) =
        updateSessions { sessions -> sessions[key].renamedTo(title)?.let { sessions + (key to it) } ?: sessions }

    suspend fun remove(key: HistoryEntryKey) = updateSessions { it - key }

    /**
     * Keys with no stored record get a placeholder built from the given cwd, two nulls and 0L,
     * then marked hidden. A hide of three new keys therefore adds three entries.
     */
    suspend fun hide(cwds: Map<HistoryEntryKey, Path>) = updateSessions { current ->
        current + cwds.map { (key, cwd) -> key to (current[key] ?: SessionRecord(cwd, null, null, 0L)).copy(hidden = true) }
    }

    suspend fun unhide(key: HistoryEntryKey) = updateSessions { sessions ->
        sessions[key]?.let { sessions + (key to it.copy(hidden = false)) } ?: sessions
    }

    /**
     * Adding a path that is already present, or removing one that is absent, produces an equal set
     * and therefore no write.
     */
    suspend fun setCollapsed(cwd: Path, collapsed: Boolean) = update { current ->
        current.copy(collapsed = if (collapsed) current.collapsed + setOf(cwd) else current.collapsed - setOf(cwd))
    }

    private suspend fun updateSessions(transform: (Map<HistoryEntryKey, SessionRecord>) -> Map<HistoryEntryKey, SessionRecord>) =
        update { it.copy(sessions = transform(it.sessions)) }

    /**
     * NonCancellable means a cancelled caller cannot stop the load, publish and write partway
     * through once it has begun.
     */
    private suspend fun update(transform: (HistoryOverlays) -> HistoryOverlays): Unit = withContext(NonCancellable) {
        mutex.withLock {
            if (!loaded) {
                // Loaded lazily on first update; a missing or unmappable document keeps the empty overlays.
                store.read()?.let(HistoryOverlayDocumentMapper::toDomain)?.let(::publish)
                loaded = true
            }
            val updated = transform(overlays)
            if (updated == overlays) return@withLock
            // The flows are updated before the write, so subscribers see the change even if saving
            // fails. The failure is caught and logged rather than thrown to the caller.
            publish(updated)
            runCatching { store.write(HistoryOverlayDocumentMapper.toDocument(updated)) }
                .onFailure { logger.warn(it) { "Failed to write history overlays" } }
        }
    }

    /**
     * Not locked itself. It relies on callers already holding the mutex.
     */
    private fun publish(updated: HistoryOverlays) {
        overlays = updated
        mutableSessions.value = updated.sessions
        mutableCollapsed.value = updated.collapsed
    }

    companion object {
        fun workspaceFile(workingDirectory: Path): Path =
            workingDirectory.resolve(".neo/history-overlays.json")
    }
}
