/*
 * Keeps prompts waiting for dispatch in order, with a hold reason, and publishes each change as a
 * fresh MessageQueueState snapshot. Every mutation builds a new item list and passes it through
 * update. update is the only writer of the flow and forces the hold to None whenever the list is
 * empty. Ids come from idSource, which can be replaced to get fixed ids. draft builds the entry
 * that add and addFirst then place at either end.
 */
package com.welterex.neo.plugin.engine.core.queue

import com.welterex.neo.plugin.engine.api.model.Prompt
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A FIFO queue of prompts waiting for the agent to be dispatch-ready.
 *
 * The state is exposed as a [StateFlow]. Positions are reported 1-based.
 */
class MessageQueue(
    private val idSource: () -> String = RANDOM_IDS,
) {
    /**
     * Each write replaces the whole value, so collectors never see a list change in place.
     */
    private val mutableState = MutableStateFlow(MessageQueueState.Empty)

    /** The queue and its current hold, for rendering. */
    val state: StateFlow<MessageQueueState> = mutableState.asStateFlow()

    /**
     * Enqueues [prompt] at the back of the line, returning the new entry.
     */
    fun add(prompt: Prompt): QueuedMessage {
        val message = draft(prompt)
        update(items = mutableState.value.items + message)
        return message
    }

    /**
     * Enqueues [prompt] at the FRONT of the line, returning the new entry.
     */
    fun addFirst(prompt: Prompt): QueuedMessage {
        val message = draft(prompt)
        // Example: [A, B] becomes [X, A, B], so X gets position 1 and peekFirst returns it.
        update(items = listOf(message) + mutableState.value.items)
        return message
    }

    /**
     * Assigns an id without enqueuing.
     */
    fun draft(prompt: Prompt): QueuedMessage =
        QueuedMessage(id = QueuedMessageId(idSource()), prompt = prompt)

    /**
     * The next message to dispatch without removing it, or null when empty.
     */
    fun peekFirst(): QueuedMessage? = mutableState.value.items.firstOrNull()

    /**
     * The 1-based position of [id], or null when it is no longer queued.
     */
    fun positionOf(id: QueuedMessageId): Int? {
        val index = mutableState.value.items.indexOfFirst { it.id == id }
        // Converts the 0-based index to a 1-based position: index 0 gives 1, and -1 for not found
        // gives null.
        return if (index >= 0) index + 1 else null
    }

    /**
     * Removes the message with [id], returning whether it was queued.
     */
    fun remove(id: QueuedMessageId): Boolean {
        val items = mutableState.value.items
        // Every entry with this id is dropped, not only the first.
        val remaining = items.filterNot { it.id == id }
        // An unchanged size means nothing matched, so the state is left untouched.
        if (remaining.size == items.size) return false
        update(items = remaining)
        return true
    }

    /** Drops everything queued. */
    fun clear() = update(items = emptyList())

    /** Holds dispatch; an empty queue always ends up with [DispatchHold.None]. */
    fun setHold(hold: DispatchHold) = update(hold = hold)

    /**
     * Omitted arguments default to the current values, so callers change only items or only hold.
     * A hold set on an empty queue is lost: setHold(AfterStop) with no items stores None, and a
     * later add keeps None.
     */
    private fun update(
        items: List<QueuedMessage> = mutableState.value.items,
        hold: DispatchHold = mutableState.value.hold,
    ) {
        mutableState.value =
            MessageQueueState(
                items = items,
                hold = if (items.isEmpty()) DispatchHold.None else hold,
            )
    }

    companion object {
        /**
         * Default id source, giving a new random UUID string on each call.
         */
        val RANDOM_IDS: () -> String = { UUID.randomUUID().toString() }
    }
}
