/*
 * Models the user-facing events of a chat as a sealed set of variants. Each variant fixes its
 * attention and terminal flags as constants, so callers can decide whether to interrupt the user
 * or end the session from the flags alone, without matching on the type.
 */
package com.welterex.neo.frontend.chat.domain.model

import com.welterex.neo.plugin.engine.core.ChatId

/**
 * A user-facing moment in a chat's life.
 *
 * Each variant carries the kind and invariants of one moment. Only
 * [attentionWorthy] events interrupt the user with activity-bar attention.
 */
sealed interface AgentNotification {
    /**
     * Every variant takes the owning chat through its constructor.
     */
    val chatId: ChatId

    /** Whether this event should interrupt the user with activity-bar attention. */
    val attentionWorthy: Boolean

    /** Whether the chat session cannot continue after this event. */
    val terminal: Boolean

    /** Turn ended benignly — no interruption. */
    data class TurnFinished(
        override val chatId: ChatId,
    ) : AgentNotification {
        override val attentionWorthy = false
        override val terminal = false
    }

    data class InputRequired(
        override val chatId: ChatId,
    ) : AgentNotification {
        override val attentionWorthy = true
        override val terminal = false
    }

    /**
     * This is the only variant carrying extra data. The reason may be null, so consumers must
     * handle a failure with no message.
     */
    data class TurnFailed(
        override val chatId: ChatId,
        val reason: String?,
    ) : AgentNotification {
        override val attentionWorthy = true
        override val terminal = false
    }

    /**
     * This is the only variant that is both attention-worthy and terminal.
     */
    data class SessionEnded(
        override val chatId: ChatId,
    ) : AgentNotification {
        override val attentionWorthy = true
        override val terminal = true
    }
}
