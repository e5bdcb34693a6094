package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.plugin.engine.api.model.SlashCommand
import com.welterex.neo.ui.foundation.text.TextMatched

import kotlinx.collections.immutable.ImmutableList

/**
 * The one active above-input completion surface: either typed slash
 * commands or `@` mention suggestions.
 */
sealed interface PromptCompletionUiState {

    /**
     * Slash commands matching the typed query, with their text matches.
     */
    data class Commands(
        val commands: ImmutableList<TextMatched<SlashCommand>>,
    ) : PromptCompletionUiState

    /**
     * `@` mention suggestions for the active mention token.
     */
    data class Mentions(
        val suggestions: MentionSuggestionsUiState,
    ) : PromptCompletionUiState

    /** Row count for keyboard navigation; mention states own their rows. */
    val size: Int
        get() = when (this) {
            is Commands -> commands.size
            is Mentions -> suggestions.rows.size
        }
}
