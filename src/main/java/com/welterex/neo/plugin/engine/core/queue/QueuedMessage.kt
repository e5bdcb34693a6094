package com.welterex.neo.plugin.engine.core.queue

import com.welterex.neo.plugin.engine.api.model.Prompt

/**
 * One message waiting in the [MessageQueue]: the [prompt] to dispatch, labeled
 * by a stable [id].
 */
data class QueuedMessage(
    val id: QueuedMessageId,
    val prompt: Prompt,
) {
    /** Convenience passthrough for callers that only need the text. */
    val text: String get() = prompt.text
}
