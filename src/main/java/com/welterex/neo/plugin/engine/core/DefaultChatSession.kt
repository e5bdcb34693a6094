/*
 * Bundles a journal, engine, backend session and message-queue state into one chat session.
 * Disposing it tears down the engine first and then always closes the backend.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.core.queue.MessageQueue
import com.welterex.neo.plugin.engine.core.queue.MessageQueueState
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

internal class DefaultChatSession(
    override val journal: EngineJournal,
    override val engine: DefaultEngine,
    private val backend: BackendSession,
    queue: MessageQueue
) : ChatSession {
    override val chatId = journal.chatId

    /**
     * Only the queue's state flow is kept, not the queue object itself.
     */
    public override val queue: StateFlow<MessageQueueState> = queue.state

    public override suspend fun dispose() {
        try {
            // If this call throws, the finally block still closes the backend before the exception
            // propagates.
            engine.dispose()
        } finally {
            // The backend is closed even when the caller is being cancelled.
            withContext(NonCancellable) {
                backend.close()
            }
        }
    }
}
