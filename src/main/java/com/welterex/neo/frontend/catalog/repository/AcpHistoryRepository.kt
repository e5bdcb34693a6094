/*
 * Keeps a newest-first list of history entries by merging the chats open right now with the
 * session records held by the overlay store. Open sessions arrive through observeOpenSessions. One
 * observer job per chat turns that chat's journal into started and metadata state, writes it into
 * the shared `open` map and, once the chat has started, upserts a record into the overlays.
 * Backend listings enter through replaceListing. `entries` is rebuilt whenever `open` or the
 * overlay sessions change, and an open chat hides any stored record with the same backend and
 * session key.
 */
package com.welterex.neo.frontend.catalog.repository

import com.welterex.neo.frontend.catalog.application.port.HistoryRepository
import com.welterex.neo.frontend.catalog.domain.model.CatalogedChat
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntry
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryState
import com.welterex.neo.frontend.catalog.domain.model.SessionRecord
import com.welterex.neo.frontend.catalog.domain.model.resolveChatTitle
import com.welterex.neo.plugin.backend.registry.BackendSessionSummary
import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.ChatMetadata
import com.welterex.neo.plugin.engine.core.ChatMetadataReducer
import com.welterex.neo.plugin.engine.core.ChatStartedReducer
import com.welterex.neo.plugin.engine.core.project
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AcpHistoryRepository(
    private val scope: CoroutineScope,
    val overlays: HistoryOverlayRepository,
) : HistoryRepository {
    /**
     * Minimal lifecycle state of a currently open chat, used to render its history entry.
     */
    internal data class OpenChat(
        val backendId: String,
        val sessionId: BackendSessionId,
        val cwd: Path,
        val attachedAtMillis: Long,
        val started: Boolean = false,
        val metadata: ChatMetadata = ChatMetadata(title = null, updatedAtMillis = 0L),
    ) {
        /**
         * A blank title becomes null. The timestamp falls back to attachedAtMillis only when the
         * record is new and updatedAtMillis is zero. For example, updatedAtMillis 0 and
         * attachedAtMillis 1000 give 1000 when isNew is true, but 0 when isNew is false.
         */
        fun record(isNew: Boolean): SessionRecord = SessionRecord(
            cwd,
            metadata.title?.takeIf { it.isNotBlank() },
            null,
            metadata.updatedAtMillis.takeIf { it > 0L || !isNew } ?: attachedAtMillis,
        )
    }

    /**
     * Keyed by ChatId. It is written by replaceOpenSessions and by the per-chat observers, and
     * read by render through `entries`.
     */
    internal val open = MutableStateFlow<Map<ChatId, OpenChat>>(emptyMap())
    /**
     * Holds one observer job per open chat. A chat gets a new observer only when it has no entry
     * here, and dropping the chat cancels its job.
     */
    private val chatJobs = mutableMapOf<ChatId, Job>()

    /**
     * Started eagerly, so entries are rendered even when nothing collects them. The value stays
     * empty until both sources have emitted.
     */
    override val entries: StateFlow<List<HistoryEntry>> =
        combine(open, overlays.sessions) { openChats, records -> render(openChats, records) }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    fun observeOpenSessions(openSessions: Flow<List<CatalogedChat>>) {
        scope.launch { openSessions.collect { replaceOpenSessions(it) } }
    }

    /**
     * Replaces the listed sessions of a backend in the overlay store.
     */
    suspend fun replaceListing(backendId: String, sessions: List<BackendSessionSummary>, defaultCwd: Path) {
        // A session without a cwd takes defaultCwd. A missing or unparseable updatedAt becomes 0.
        val listed = sessions.associate { summary ->
            summary.sessionId to SessionRecord(
                summary.cwd ?: defaultCwd,
                summary.title?.takeIf { it.isNotBlank() },
                null,
                summary.updatedAt?.let(::parseTimestampMillis) ?: 0L,
            )
        }
        overlays.replaceListed(backendId, listed)
    }

    /**
     * First cancels the observers of chats that are no longer listed, then rebuilds the map, then
     * starts observers for new chats. Chats that stay open keep their started flag and metadata
     * while their identity fields are refreshed. New chats are stamped with the current time.
     */
    internal fun replaceOpenSessions(sessions: List<CatalogedChat>) {
        val current = sessions.associateBy { it.chatId }
        val removed = chatJobs.keys - current.keys
        removed.forEach { chatId -> chatJobs.remove(chatId)?.cancel() }
        open.update { old ->
            current.mapValues { (chatId, cataloged) ->
                old[chatId]?.copy(backendId = cataloged.backendId, sessionId = cataloged.sessionId, cwd = cataloged.cwd)
                    ?: OpenChat(
                        backendId = cataloged.backendId,
                        sessionId = cataloged.sessionId,
                        cwd = cataloged.cwd,
                        attachedAtMillis = System.currentTimeMillis(),
                    )
            }
        }
        current.forEach { (chatId, cataloged) ->
            if (chatId !in chatJobs) chatJobs[chatId] = observeChat(chatId, cataloged)
        }
    }

    private fun observeChat(chatId: ChatId, cataloged: CatalogedChat): Job = scope.launch {
        combine(
            cataloged.journal.project(ChatStartedReducer()),
            cataloged.journal.project(ChatMetadataReducer()),
        ) { started, metadata -> started to metadata }
            .distinctUntilChanged()
            .collect { (started, metadata) ->
                val previous = open.value[chatId] ?: return@collect
                val next = previous.copy(started = started, metadata = metadata)
                open.update { it + (chatId to next) }
                // Only started chats are persisted. isNew checks whether the overlay store already
                // has this key, and that choice drives the timestamp fallback in record.
                if (started) {
                    val key = HistoryEntryKey(next.backendId, next.sessionId)
                    overlays.upsert(key, next.record(isNew = key !in overlays.sessions.value))
                }
            }
    }

    private fun render(
        open: Map<ChatId, OpenChat>,
        records: Map<HistoryEntryKey, SessionRecord>,
    ): List<HistoryEntry> {
        fun key(chat: OpenChat) = HistoryEntryKey(chat.backendId, chat.sessionId)
        // An open chat is shown only once it has started and its overlay record is not hidden.
        val started = open.filterValues { it.started && records[key(it)]?.hidden != true }
        val openKeys = started.values.map(::key).toSet()
        val openEntries = started.map { (chatId, chat) ->
            val record = records[key(chat)]
            HistoryEntry(
                backendId = chat.backendId,
                sessionId = chat.sessionId,
                cwd = chat.cwd,
                title = resolveChatTitle(chat.metadata.title, record?.title),
                updatedAtMillis = chat.metadata.updatedAtMillis.takeIf { it > 0L }
                    ?: record?.updatedAtMillis?.takeIf { it > 0L }
                    ?: chat.attachedAtMillis,
                state = HistoryEntryState.Live(chatId)
            )
        }
        // Records for keys already shown as open chats are dropped, as are hidden records and
        // records without a cwd.
        val storedEntries = records
            .filterKeys { it !in openKeys }
            .filterValues { !it.hidden }
            .mapNotNull { (key, record) ->
                record.cwd?.let {
                    HistoryEntry(
                        key.backendId,
                        key.sessionId,
                        it,
                        resolveChatTitle(null, record.title),
                        record.updatedAtMillis,
                        HistoryEntryState.Listed
                    )
                }
            }
        // Newest entries come first.
        return (openEntries + storedEntries).sortedByDescending { it.updatedAtMillis }
    }

    /**
     * Expects an ISO-8601 instant. Any parse failure yields null.
     */
    private fun parseTimestampMillis(timestamp: String): Long? = runCatching {
        Instant.parse(timestamp).toEpochMilli()
    }.getOrNull()
}
