package com.welterex.neo.frontend.chat.presentation.state

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

/** Lista de sugerencias de menciones. */
data class MentionSuggestionsUiState(
    val rows: ImmutableList<MentionSuggestionUiState> = persistentListOf(),
    val notice: MentionNotice? = null,
)
