package com.welterex.neo.frontend.chat.domain.model

import com.welterex.neo.plugin.engine.core.RuntimeState

/**
 * What a chat currently knows about its own state: the [runtime] state,
 * whether it is waiting on interactive input, and its unacknowledged
 * notification.
 */
data class ChatStatus(
    /** The managed session's coarse runtime state for this chat. */
    val runtime: RuntimeState,
    /** True while the chat is waiting on the user. */
    val awaitingInput: Boolean = false,
    /** The unacknowledged notification, or null when there is none. */
    val unacknowledged: AgentNotification? = null,
)
