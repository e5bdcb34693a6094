/*
 * Holds a file-private logger that is named after its enclosing file.
 *
 * Keeps a map from editor tab to the chat history entry and optional working directory it shows,
 * backed by a JSON file that is read lazily on the first call. Every public operation goes through
 * update, which loads the file once under the mutex, applies a pure transform to the current map
 * and, when the result differs, publishes it to the state flow and writes it back.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.storage.JsonFileStore
import com.welterex.neo.platform.facade.workspace.EditorTabId
import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Persists which [HistoryEntryKey] is rendered in each chat tab. Source of truth = in-memory map;
 * mirrored in state after every load/mutation.
 *
 * JSON: `{ "tabs": { "<tabId>": { "backendId", "sessionId", "cwd"? } } }`.
 *
 * `cwd` is the per-tab absolute working directory; null when unset, unparsable or not absolute.
 *
 * [closed] drops the entries for tabs that are no longer open — oldest closes first — keeping
 * just the most recent `closedLimit` of them, so memory stays bounded.
 */
class ChatTabRepository(
    file: Path,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    companion object {
        /** The per-workspace chat-tabs file path: `<workspace>/.neo/chat-tabs.json`. */
        fun workspaceFile(workingDirectory: Path): Path =
            workingDirectory.resolve(".neo/chat-tabs.json")
    }

    private data class TabKeyDto(val backendId: String?, val sessionId: String?, val cwd: String?)

    private data class TabsDocument(val tabs: Map<String, TabKeyDto?>?)

    private val store = JsonFileStore(file, TabsDocument::class.java, ioDispatcher)
    private val mutableEntries = MutableStateFlow<Map<EditorTabId, ChatTabEntry>>(emptyMap())
    private val mutex = Mutex()
    /**
     * Read and set only under the mutex, so the file is read at most once per instance; if the
     * read throws, it stays false and the next call tries again.
     */
    private var loaded = false
    // Always updated together with [mutableEntries] under [mutex]; read directly inside [update].
    private var ordered: Map<EditorTabId, ChatTabEntry> = emptyMap()

    val entries: StateFlow<Map<EditorTabId, ChatTabEntry>> = mutableEntries.asStateFlow()

    /**
     * The identity transform forces the one-time load, so the lookup sees the file contents before
     * any mutation; since nothing changes, nothing is written.
     */
    suspend fun entryOf(id: EditorTabId): ChatTabEntry? {
        update { it }
        return mutableEntries.value[id]
    }

    suspend fun set(
        id: EditorTabId,
        key: HistoryEntryKey,
        cwd: Path? = null
    ) = update { it + (id to ChatTabEntry(key, cwd)) }

    suspend fun clear(id: EditorTabId) = update { it - id }

    /**
     * A tab was closed. Moves [id] to the most-recently-closed position, then drops closed entries
     * in close order, keeping only the latest [closedLimit].
     */
    suspend fun closed(id: EditorTabId, open: Set<EditorTabId>, closedLimit: Int) =
        update { entries ->
            val closedEntry = entries[id]
            // Removing then re-adding the key puts it last, because Kotlin's map plus and minus
            // keep insertion order, so it counts as the newest close.
            val movedToEnd =
                if (closedEntry != null) entries - id + (id to closedEntry)
                else entries
            val closedInOrder = movedToEnd.keys.filter { it !in open }
            // Example: closed keys A, B, C in that order with closedLimit 2, so dropLast leaves
            // [A] and only A is removed. Open tabs are never dropped, and closedLimit must not be
            // negative because dropLast rejects negative counts.
            movedToEnd - closedInOrder.dropLast(closedLimit).toSet()
        }

    // Runs under NonCancellable so a started load, update and write always complete, even when the
    // caller is cancelled. The write happens while [mutex] is held; unchanged maps are not written.
    private suspend fun update(transform: (Map<EditorTabId, ChatTabEntry>) -> Map<EditorTabId, ChatTabEntry>) {
        withContext(NonCancellable) {
            mutex.withLock {
                if (!loaded) {
                    val doc = store.read()
                    // A null document yields an empty map.
                    ordered = doc?.let { toDomain(it) } ?: emptyMap()
                    mutableEntries.value = ordered
                    loaded = true
                }
                val transformed = transform(ordered)
                // Comparing as lists makes order count, so a closed call that only moves a key to
                // the end is still persisted, whereas plain map equality would ignore it.
                if (transformed.toList() == ordered.toList()) return@withLock
                ordered = transformed
                mutableEntries.value = transformed
                // The failure is only logged, so the flow keeps the new map while the file may lag
                // until a later write succeeds.
                runCatching { store.write(toDocument(transformed)) }
                    .onFailure { logger.warn(it) { "Failed to write chat tabs" } }
            }
        }
    }

    /**
     * Entries with an unparsable tab id or a missing or blank backend or session id are skipped
     * rather than failing the load, and they vanish from the file on the next write.
     */
    private fun toDomain(document: TabsDocument): Map<EditorTabId, ChatTabEntry> =
        (document.tabs ?: emptyMap()).mapNotNull { (rawId, dto) ->
            val id = EditorTabId.parse(rawId) ?: return@mapNotNull null
            val backendId = dto?.backendId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val sessionId = dto.sessionId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Path.of can throw on malformed strings; runCatching turns that into null, and
            // relative paths are discarded too.
            val cwd = dto.cwd?.let { runCatching { Path.of(it) }.getOrNull() }?.takeIf { it.isAbsolute }
            id to ChatTabEntry(
                HistoryEntryKey(backendId, BackendSessionId(sessionId)),
                cwd
            )
        }.toMap()

    /**
     * associate keeps iteration order, so the document lists tabs in close order.
     */
    private fun toDocument(entries: Map<EditorTabId, ChatTabEntry>) = TabsDocument(
        entries.entries.associate { (id, entry) ->
            id.value to TabKeyDto(
                backendId = entry.key.backendId,
                sessionId = entry.key.sessionId.value,
                cwd = entry.cwd?.toString(),
            )
        },
    )
}
