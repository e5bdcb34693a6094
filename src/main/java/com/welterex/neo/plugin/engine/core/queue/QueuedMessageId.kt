package com.welterex.neo.plugin.engine.core.queue

/**
 * Stable identity of one queued message.
 */
@JvmInline
value class QueuedMessageId(val value: String)
