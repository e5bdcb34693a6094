/*
 * Wraps a fixed set of stored engine events in a chat session that can be read but not driven. Its
 * engine refuses commands, and its queue state stays empty.
 */
package com.welterex.neo.plugin.engine.core.replay

import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.ChatSession
import com.welterex.neo.plugin.engine.core.Engine
import com.welterex.neo.plugin.engine.core.EngineJournal
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import com.welterex.neo.plugin.engine.core.queue.MessageQueueState
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.sequences.Sequence

class ReplayChatSession(
    override val journal: EngineJournal,
) : ChatSession {

    override val chatId: ChatId = journal.chatId

    override val engine: Engine = ReplayEngine()

    /**
     * No code here ever writes to this flow, so observers only ever see the empty queue state.
     */
    override val queue: StateFlow<MessageQueueState> =
        MutableStateFlow(MessageQueueState.Empty)

    override suspend fun dispose() {}

    companion object {
        /**
         * Reads the events into a journal and gives the session a random chat id, so two replays
         * of the same events still get distinct ids.
         */
        fun buildReplaySession(events: Sequence<StoredEngineEvent>): ChatSession {
            val chatId = ChatId("replay-${UUID.randomUUID()}")
            val journal = ReplayEngineJournal(chatId, events)
            return ReplayChatSession(journal)
        }
    }
}
