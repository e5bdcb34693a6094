@file:JvmName("ChatCorrelationKt")

package com.welterex.neo.frontend.chat.infrastructure

import com.welterex.neo.frontend.chat.domain.model.ChatSessionConfiguration
import com.welterex.neo.telemetry.EventCorrelation

/** Snapshots the two values an emitter needs from the configuration it is currently reading. */
fun ChatSessionConfiguration.chatCorrelation(): ChatCorrelation =
    ChatCorrelation(opening = chatId.value, conversation = backendSessionId.value)

/**
 * The correlation block of one event. Ids the caller does not have are passed through as absent
 * rather than invented.
 */
fun ChatCorrelation?.correlation(
    agentTurnId: String? = null,
    repeatedTurnId: String? = null,
    toolCallId: String? = null,
    requestId: String? = null,
): EventCorrelation =
    EventCorrelation(
        chatOpeningId = this?.opening,
        conversationId = this?.conversation,
        agentTurnId = agentTurnId,
        repeatedTurnId = repeatedTurnId,
        toolCallId = toolCallId,
        requestId = requestId,
    )
