/*
 * Defines what callers of a live chat can reach: its event history, the engine driving it, and its
 * queue as observable state, plus suspending teardown.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.core.queue.MessageQueueState

import kotlinx.coroutines.flow.StateFlow

/**
 * A chat backed by an [Engine].
 */
interface ChatSession {

    val chatId: ChatId

    /** The journal of this session's events. */
    val journal: EngineJournal

    val engine: Engine

    /** The outbound queue state. */
    val queue: StateFlow<MessageQueueState>

    suspend fun dispose()
}
