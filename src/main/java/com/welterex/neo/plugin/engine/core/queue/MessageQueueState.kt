/*
 * An immutable snapshot of the queued messages and the hold in force.
 */
package com.welterex.neo.plugin.engine.core.queue

/**
 * What the queue holds at one point in time.
 */
data class MessageQueueState(
    val items: List<QueuedMessage>,
    val hold: DispatchHold,
) {
    /**
     * True exactly when no items are queued. MessageQueue always pairs that case with a None hold.
     */
    val isEmpty: Boolean get() = items.isEmpty()

    companion object {
        /** The initial value of [MessageQueue.state]. */
        val Empty = MessageQueueState(items = emptyList(), hold = DispatchHold.None)
    }
}
