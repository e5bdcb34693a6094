/*
 * Converts the engine's message queue into UI state. Each queued message keeps its id and gets a
 * one-line preview of its text, in queue order.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.presentation.state.QueueUiState
import com.welterex.neo.frontend.chat.presentation.state.QueuedMessageUiState
import com.welterex.neo.plugin.engine.core.queue.MessageQueueState
import kotlinx.collections.immutable.toImmutableList

internal fun queueUiState(queue: MessageQueueState): QueueUiState = QueueUiState(
    items = queue.items.map { msg ->
        QueuedMessageUiState(id = msg.id, preview = queuedMessagePreview(msg.text))
    }.toImmutableList(),
)

internal fun queuedMessagePreview(text: String): String {
    // The preview is the first line that is non-empty after trimming. For example, "\n  hi
    // \nthere" gives "hi", and text that is blank throughout gives an empty string.
    return text.lineSequence()
        .map { it.trim() }
        .firstOrNull { it.isNotEmpty() }
        .orEmpty()
}
