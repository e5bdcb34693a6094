/*
 * Waits for a session's journal to report termination, then under the operation mutex removes its
 * watcher and registration and republishes, disposing the session after the lock is released.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.telemetry.InterruptionReason

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

internal suspend fun ChatSessionService.watchTermination(managed: ManagedChatSession) {
    managed.session.journal.updates().first { it.event is EngineEvent.SessionTerminated }
    // NonCancellable lets the cleanup finish even if the calling coroutine is cancelled once
    // termination has been seen.
    withContext(NonCancellable) {
        val removed = operationMutex.withLock {
            // Only drop the entry if it still refers to this very session instance.
            val current = sessions[managed.chatId]
            if (current !== managed) return@withLock null
            watchers.remove(managed.chatId)
            unregisterLocked(managed.chatId, InterruptionReason.CHAT_ENDED)
            publishLocked()
            current
        }
        // A null result means another session replaced this entry, so nothing is disposed here.
        removed?.session?.dispose()
    }
}
