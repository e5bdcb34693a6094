/*
 * Tracks managed chat sessions by chat id and keeps draft bookkeeping keyed by backend and working
 * directory. One shared mutex guards the session, reusable-draft and claim maps. A second mutex
 * per key makes concurrent draft requests for the same key run one at a time. closeDraftsOutside
 * holds the shared lock only while it selects and unregisters sessions, then disposes them after
 * releasing it.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.isDraft
import com.welterex.neo.telemetry.InterruptionReason
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ChatSessionService {
    /**
     * Serializes changes to the shared session maps.
     */
    internal val operationMutex = Mutex()
    /**
     * Holds one Mutex per DraftKey, created by computeIfAbsent on the first createNew call for
     * that key.
     */
    private val draftStartMutexes = ConcurrentHashMap<DraftKey, Mutex>()
    internal val sessions = mutableMapOf<ChatId, ManagedChatSession>()
    /**
     * Maps a draft key to the chat kept as its reusable draft; closeDraftsOutside never closes
     * that chat.
     */
    private val reusableDrafts = mutableMapOf<DraftKey, ChatId>()
    private val draftClaims = mutableMapOf<ChatId, DraftOwner>()
    /**
     * Closes the draft sessions that are not in [shown] and are not the reusable draft for their key.
     * Sessions are unregistered under the lock and disposed after it is released.
     */
    internal suspend fun closeDraftsOutside(shown: Set<ChatId>) {
        val removed = operationMutex.withLock {
            // Drop claims on chats that are no longer shown.
            draftClaims.keys.removeAll { it !in shown }
            // A session is closed only if all three tests hold: it is not shown, it is not its
            // key's reusable draft, and it is still a draft.
            val removed = sessions.values
                .filter { managed ->
                    managed.chatId !in shown &&
                        reusableDrafts[getDraftKey(managed.configuration)] != managed.chatId &&
                        managed.session.isDraft()
                }
            removed.forEach { unregisterLocked(it.chatId, InterruptionReason.CHAT_ENDED) }
            // publishLocked is skipped when nothing was removed.
            if (removed.isNotEmpty()) publishLocked()
            removed
        }
        // Disposal happens after the lock is released, so dispose calls do not block other
        // operations on the maps.
        removed.forEach { it.session.dispose() }
    }
    /**
     * Opens one empty session for the given backend and working directory.
     *
     * Draft creation is serialized per key, so two callers cannot both miss and both create a
     * draft. With [restoreRememberedModel], an existing draft is found or opened; otherwise a new
     * session is started.
     */
    suspend fun createNew(
        backendId: String,
        cwd: Path,
        mode: PermissionMode,
        owner: DraftOwner,
        excluded: Set<ChatId> = emptySet(),
        restoreRememberedModel: Boolean = true,
    ): ManagedChatSession {
        val key = DraftKey(backendId, cwd)
        // A second caller with the same key waits here until the first caller has found or started
        // its session.
        return draftStartMutexes.computeIfAbsent(key) { Mutex() }.withLock {
            // When restoreRememberedModel is false, the draft lookup is skipped and start is
            // called directly.
            if (restoreRememberedModel) findOrOpenDraft(key, mode, excluded, owner)
            else start(key, mode, owner, restoreRememberedModel = false)
        }
    }
}
