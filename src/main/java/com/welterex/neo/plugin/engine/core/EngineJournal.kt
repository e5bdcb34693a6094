/*
 * The read side of a chat's event log, and the in-memory log the engine appends to. Sequences
 * start at 0 and grow by one per appended event, so a sequence is also the event's index.
 */
package com.welterex.neo.plugin.engine.core

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow

/** The ordered events of one chat. */
interface EngineJournal {
    val chatId: ChatId

    /** The stored events from [fromSequence] on, in order. */
    suspend fun read(fromSequence: Long = 0L): List<StoredEngineEvent>

    /** Every event from [fromSequence] on: those already stored, then each one as it is appended. */
    fun updates(fromSequence: Long = 0L): Flow<StoredEngineEvent>
}

/** A fresh, empty journal for [chatId]. */
fun engineJournal(chatId: ChatId): MutableEngineJournal = InMemoryEngineJournal(chatId)

internal class InMemoryEngineJournal(
    override val chatId: ChatId,
    private val clock: () -> Long = System::currentTimeMillis,
) : MutableEngineJournal {
    private val events = MutableStateFlow<PersistentList<StoredEngineEvent>>(persistentListOf())

    override fun append(event: EngineEvent): StoredEngineEvent = synchronized(this) {
        val stored = StoredEngineEvent(events.value.size.toLong(), clock(), event)
        events.value = events.value.add(stored)
        stored
    }

    override suspend fun read(fromSequence: Long): List<StoredEngineEvent> =
        events.value.let { it.subList(fromSequence.coerceIn(0L, it.size.toLong()).toInt(), it.size) }

    override fun updates(fromSequence: Long): Flow<StoredEngineEvent> = flow {
        // The state holds the whole list, so a conflated snapshot never loses an event.
        var next = fromSequence.coerceAtLeast(0L).toInt()
        events.collect { list ->
            while (next < list.size) emit(list[next++])
        }
    }
}
