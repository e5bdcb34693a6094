package com.welterex.neo.plugin.engine.core

/** Journal entry: an engine event with its sequence number and timestamp. */
data class StoredEngineEvent(
    val sequence: Long,
    val timestampMillis: Long,
    val event: EngineEvent,
)

/** Whether this entry is a message the user sent. */
fun StoredEngineEvent.isUserMessage(): Boolean = event is EngineEvent.UserMessageAdded
