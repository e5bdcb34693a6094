/*
 * Turns the caret token into a stream of overlay states. A slash command rebuilds the command
 * overlay each time the command catalog emits, a mention asks the suggestion source for its query
 * and maps each emission, and no token gives a single null. Both overlay builders return null
 * instead of an empty overlay: commands when nothing matches, and mentions when there are neither
 * rows nor a notice. Null therefore always means the overlay is closed.
 */
package com.welterex.neo.frontend.chat.presentation.mapper.token

import com.welterex.neo.frontend.chat.presentation.state.MentionSuggestionsUiState
import com.welterex.neo.frontend.chat.presentation.state.PromptCompletionUiState
import com.welterex.neo.plugin.engine.api.model.SlashCommand
import com.welterex.neo.ui.foundation.text.TextMatched
import com.welterex.neo.ui.foundation.text.matchByText
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** The available slash commands, and a query-keyed source of mention suggestions. */
internal typealias SlashCommandSource = Flow<List<SlashCommand>>
/**
 * Invoked once per completionFor call with the mention query, which is the text after the `@`.
 */
internal typealias MentionSuggestionsSource = (query: String) -> Flow<MentionSuggestionsUiState>

/**
 * Derives the prompt's completion overlay from the token around the caret (see [PromptCompletableToken.Companion.promptToken]).
 * `flowOf(null)` keeps the overlay closed when there is no token.
 */
internal fun completionFor(
  token: PromptCompletableToken?,
  commands: SlashCommandSource,
  mentionSuggestions: MentionSuggestionsSource,
): Flow<PromptCompletionUiState?> = when (token) {
  is PromptCompletableToken.SlashCommand -> commands.map { catalog -> commandCompletion(token, catalog) }
  is PromptCompletableToken.Mention -> mentionSuggestions(token.query).map(::mentionCompletion)
  null -> flowOf(null)
}

/** The open command overlay for [token], or null when nothing in [commands] matches the query. */
internal fun commandCompletion(
  token: PromptCompletableToken.SlashCommand,
  commands: List<SlashCommand>,
): PromptCompletionUiState? =
  PromptCompletionUiState.Commands(commandMatches(token, commands)).takeIf { it.commands.isNotEmpty() }

/** The open mention overlay for [suggestions], or null when there are no rows and no notice. */
internal fun mentionCompletion(suggestions: MentionSuggestionsUiState): PromptCompletionUiState? =
  PromptCompletionUiState.Mentions(suggestions).takeIf { suggestions.rows.isNotEmpty() || suggestions.notice != null }

/** The commands whose name matches the token's query, best matches first. */
internal fun commandMatches(
  token: PromptCompletableToken.SlashCommand,
  commands: List<SlashCommand>,
): ImmutableList<TextMatched<SlashCommand>> =
  commands.matchByText(token.query) { it.name }.toImmutableList()
