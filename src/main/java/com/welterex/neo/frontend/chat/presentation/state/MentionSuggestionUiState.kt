/*
 * Models one row of the mention suggestion list as three sealed variants that share the same
 * display fields. Insert carries the mention and the text to insert, Navigate carries a target
 * path, and FocusedLines carries a line range. A `when` over the interface can therefore cover
 * every row kind exhaustively.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.plugin.engine.api.model.MessageMention

/**
 * Fila de [MentionSuggestionsUiState].
 */
sealed interface MentionSuggestionUiState {
    val displayText: String
    val icon: MentionRowIcon
    val pathText: String
    val hint: String
    /**
     * Defaults to false in Insert and Navigate.
     */
    val muted: Boolean

    /** Inserta una mención. */
    data class Insert(
        val mention: MessageMention,
        override val displayText: String,
        val insertText: String,
        override val icon: MentionRowIcon,
        override val pathText: String,
        override val hint: String,
        override val muted: Boolean = false,
    ) : MentionSuggestionUiState

    /**
     * Navegación in-place sin insertar nada.
     */
    data class Navigate(
        override val displayText: String,
        override val icon: MentionRowIcon,
        override val pathText: String,
        override val hint: String,
        /** Path destino de la navegación. */
        val navigateTo: String,
        override val muted: Boolean = false,
    ) : MentionSuggestionUiState

    /**
     * Fila de un rango de líneas.
     */
    data class FocusedLines(
        /** Rango de líneas que representa la fila. */
        val mention: MessageMention.Range,
        override val displayText: String,
        override val icon: MentionRowIcon,
        override val pathText: String,
        override val hint: String,
    ) : MentionSuggestionUiState {
        /**
         * A getter, not a constructor parameter, so neither construction nor copy() can make a
         * line-range row muted.
         */
        override val muted: Boolean get() = false
    }
}
