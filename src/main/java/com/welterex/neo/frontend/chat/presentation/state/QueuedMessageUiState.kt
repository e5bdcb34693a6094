/*
 * Pairs a queued message's id with preview text for display.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.plugin.engine.core.queue.QueuedMessageId

data class QueuedMessageUiState(
    val id: QueuedMessageId,
    val preview: String,
)
