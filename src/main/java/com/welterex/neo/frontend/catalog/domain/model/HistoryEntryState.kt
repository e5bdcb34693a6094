package com.welterex.neo.frontend.catalog.domain.model

import com.welterex.neo.plugin.engine.core.ChatId

/**
 * State of a single history entry: either only listed, or live with a [ChatId].
 */
sealed interface HistoryEntryState {
    /** Entry is listed but not attached to a live chat. */
    data object Listed : HistoryEntryState

    /** Entry is live with the given [chatId]. */
    data class Live(val chatId: ChatId) : HistoryEntryState
}
