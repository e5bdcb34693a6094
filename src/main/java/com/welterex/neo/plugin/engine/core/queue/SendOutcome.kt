/*
 * Models the three results of sending a prompt: dispatched now, queued at a position, or rejected.
 */
package com.welterex.neo.plugin.engine.core.queue

sealed interface SendOutcome {
    data class Dispatched(val id: QueuedMessageId) : SendOutcome

    data class Queued(
        val id: QueuedMessageId,
        val position: Int,
    ) : SendOutcome

    data class Rejected(val reason: RejectReason) : SendOutcome
}
