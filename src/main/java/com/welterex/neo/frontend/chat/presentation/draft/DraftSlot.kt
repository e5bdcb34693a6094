package com.welterex.neo.frontend.chat.presentation.draft

import com.welterex.neo.plugin.engine.core.ChatId

/**
 * Which draft a screen edits.
 */
sealed interface DraftSlot {
    /**
     * Composing for a chat not yet started.
     */
    data object Unstarted : DraftSlot

    /**
     * Composing for [chatId].
     */
    data class Started(val chatId: ChatId) : DraftSlot

    /**
     * Replaying [chatId]'s draft.
     */
    data class Replay(val chatId: ChatId) : DraftSlot
}
