/*
 * Classifies the text before the caret as a mention or a slash command, and the companion's entry
 * point tries the mention parser first, so an `@` token wins whenever both could match.
 */
package com.welterex.neo.frontend.chat.presentation.mapper.token

/**
 * The prompt token around the caret that can drive a completion: a slash command or an `@` mention,
 * derived from the plain prompt text and caret alone.
 */
sealed interface PromptCompletableToken {
  /** Start index (inclusive) in the prompt. */
  val start: Int

  /** End index (exclusive) in the prompt. */
  val end: Int

  /** The typed text after the trigger (`@src` → `src`). */
  val query: String

  data class SlashCommand(override val start: Int, override val end: Int, override val query: String) : PromptCompletableToken

  data class Mention(override val start: Int, override val end: Int, override val query: String) : PromptCompletableToken

  companion object {
    /** The completable token around [caret], or null when there isn't one. */
    fun promptToken(text: String, caret: Int): PromptCompletableToken? {
      if (caret !in 0..text.length) return null
      val head = text.take(caret)
      return mentionToken(head) ?: slashCommandToken(head, text.wordEnd(from = caret))
    }

    /**
     * Index of the first whitespace at or after [from], else the length: in `/help me` with caret
     * 4 it gives 5, so a command spans its whole word.
     */
    private fun String.wordEnd(from: Int): Int = (from until length).firstOrNull { get(it).isWhitespace() } ?: length
  }
}

/**
 * The slash command the prompt opens with, when the caret is still inside its name: `/he` in
 * `/help me` gives the query `he`, spanning up to [end].
 */
internal fun slashCommandToken(head: String, end: Int): PromptCompletableToken.SlashCommand? {
  if (!head.startsWith('/')) return null
  val query = head.substring(1)
  return PromptCompletableToken.SlashCommand(0, end, query).takeIf { query.none(Char::isWhitespace) }
}
