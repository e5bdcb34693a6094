/*
 * Collapses a chat status into one indication by testing conditions in priority order, so the
 * first match wins.
 */
@file:JvmName("ChatStatusIndicationKt")

package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.domain.model.AgentNotification
import com.welterex.neo.frontend.chat.domain.model.ChatStatus

/**
 * Maps a [ChatStatus] to an abstract semantic rather than a color token.
 */
internal fun chatStatusIndicationOf(status: ChatStatus): ChatStatusIndication =
    when {
        // Checked before failure, so a failed chat that is still awaiting input shows
        // AWAITING_INPUT.
        status.awaitingInput -> ChatStatusIndication.AWAITING_INPUT
        status.unacknowledged is AgentNotification.TurnFailed -> ChatStatusIndication.FAILED
        status.runtime.isWorking -> ChatStatusIndication.WORKING
        // Reached only when nothing above matched, so a pending notification on a working chat
        // reads as WORKING.
        status.unacknowledged != null -> ChatStatusIndication.UNACKNOWLEDGED
        else -> ChatStatusIndication.CALM
    }
