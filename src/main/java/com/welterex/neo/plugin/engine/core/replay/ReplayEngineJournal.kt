/*
 * Serves an in-memory snapshot of stored engine events as a journal: reads and updates filter the
 * snapshot by sequence, and no live updates ever arrive after it.
 */
package com.welterex.neo.plugin.engine.core.replay

import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.EngineJournal
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlin.sequences.Sequence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class ReplayEngineJournal(
    override val chatId: ChatId,
    events: Sequence<StoredEngineEvent>,
) : EngineJournal {

    /**
     * The sequence is consumed once here, so a one-shot sequence still supports repeated reads.
     */
    private val events: List<StoredEngineEvent> = events.toList()

    /**
     * Keeps the original order; for example, sequences 1, 2 and 3 read from 2 give 2 and 3.
     */
    override suspend fun read(fromSequence: Long): List<StoredEngineEvent> =
        events.filter { it.sequence >= fromSequence }

    override fun updates(fromSequence: Long): Flow<StoredEngineEvent> = events.filter { it.sequence >= fromSequence }.asFlow()
}
