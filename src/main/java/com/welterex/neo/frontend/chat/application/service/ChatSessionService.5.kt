/*
 * Finds the chat session for a backend history entry, reusing an open one or else restoring it. A
 * mutex per entry serializes loads of that entry, while one shared operation mutex guards the
 * session map and the stopped flag.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import com.welterex.neo.plugin.engine.core.ChatId
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ChatSessionService {
    private val operationMutex = Mutex()
    /**
     * linkedMapOf keeps insertion order, so the lookup returns the earliest-added matching
     * session.
     */
    private val sessions = linkedMapOf<ChatId, ManagedChatSession>()
    /**
     * Entries are created on demand and are not removed anywhere in this class.
     */
    private val loadMutexes = ConcurrentHashMap<HistoryEntryKey, Mutex>()
    private var stopped = false

    suspend fun load(backendId: String, sessionId: BackendSessionId, cwd: Path): ManagedChatSession? =
        withLoadLock(HistoryEntryKey(backendId = backendId, sessionId = sessionId)) {
            // The entry lock covers both the lookup and the restore, so two concurrent loads of
            // the same entry cannot both miss and restore twice.
            openedSession(backendId, sessionId) ?: restore(backendId, sessionId, cwd)
        }

    // Loads of the same history entry are serialized by one mutex per entry.
    private suspend fun <T> withLoadLock(key: HistoryEntryKey, block: suspend () -> T): T {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers with equal keys
        // share the same Mutex.
        val lock = loadMutexes.computeIfAbsent(key) { Mutex() }
        return lock.withLock { block() }
    }

    private suspend fun openedSession(
        backendId: String,
        sessionId: BackendSessionId,
    ): ManagedChatSession? =
        operationMutex.withLock {
            // Once stopped, every load fails here with CancellationException before the map is
            // searched.
            if (stopped) {
                throw CancellationException("The chat session service is stopped")
            }
            // Returns the session that is already open for this backend session, if any.
            sessions.values.firstOrNull {
                it.configuration.backendId == backendId &&
                    it.configuration.backendSessionId == sessionId
            }
        }

}
