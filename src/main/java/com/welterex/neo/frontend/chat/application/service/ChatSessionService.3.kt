/*
 * Manages draft chat sessions by draft key: one path reuses an open draft that no other owner has
 * claimed, or else starts a new one, and the other swaps a draft for a freshly started session.
 * The claim maps and the operation mutex are the same objects held by startSync.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.isDraft
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ChatSessionService(
    private val appScope: CoroutineScope,
    private val dataManager: ConversationDatabaseService,
    internal val pluginManager: PluginLifecycleService,
) {
    private val startSync = SessionStartSynchronization<DraftOwner>()
    private val operationMutex = startSync.operationMutex

    private val reusableDrafts = startSync.reusableDrafts

    private val draftClaims = startSync.draftClaims

    /**
     * One mutex per draft key; computeIfAbsent gives concurrent renewals of a key the same
     * instance.
     */
    private val draftStartMutexes = ConcurrentHashMap<DraftKey, Mutex>()

    private val openSessions: StateFlow<List<ManagedChatSession>> = MutableStateFlow(emptyList())

    /**
     * Reuses an open draft session for [key] that is not in [excluded] and not claimed by
     * another owner, claiming it for [owner]; otherwise starts a new session.
     */
    private suspend fun findOrOpenDraft(
        key: DraftKey,
        mode: PermissionMode,
        excluded: Set<ChatId>,
        owner: DraftOwner,
    ): ManagedChatSession {
        val reused = operationMutex.withLock {
            // A draft matches when it is unclaimed or claimed by this owner: no claim gives null,
            // and null != false holds.
            openSessions.value
                .firstOrNull { session ->
                    session.configuration.draftKey == key &&
                        session.chatId !in excluded &&
                        draftClaims[session.chatId]?.let { it == owner } != false &&
                        isDraft(session.session)
                }
                ?.also { draft ->
                    reusableDrafts[key] = draft.chatId
                    // The claim is recorded under the lock, so a concurrent caller with another
                    // owner skips this draft.
                    draftClaims[draft.chatId] = owner
                }
        }
        // start runs outside operationMutex, so a slow start does not hold up other reuse scans.
        return reused ?: start(key, mode, owner)
    }

    /**
     * Replaces the draft session [chatId] with a newly started one, passes it to [adopt] and
     * closes the old session. Returns null if the session is gone or no longer a draft.
     */
    suspend fun renewDraft(
        chatId: ChatId,
        owner: DraftOwner,
        adopt: (ManagedChatSession) -> Unit = {},
    ): ManagedChatSession? {
        val existing = session(chatId) ?: return null
        val key = existing.configuration.draftKey ?: return null
        val startLock = draftStartMutexes.computeIfAbsent(key) { Mutex() }
        return startLock.withLock {
            // The session is looked up again because another renewal may have closed it while this
            // call waited for the lock.
            val current = session(chatId) ?: return null
            if (!isDraft(current.session)) return null
            // The replacement keeps the old permission mode, and adopt runs before the old session
            // closes.
            start(key, current.permissions.mode.value, owner).also { clean ->
                adopt(clean)
                close(chatId)
            }
        }
    }

}
