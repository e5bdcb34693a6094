/*
 * Recognises an `@` mention running up to the caret, accepting either a whitespace-free body or a
 * `/`-rooted path whose segments may contain inner spaces.
 */
package com.welterex.neo.frontend.chat.presentation.mapper.token

const val MENTION_TRIGGER = '@'
const val MENTION_PATH_SEPARATOR = '/'

/** The `@` mention token at the end of [head], or null when there isn't a well-formed one. */
internal fun mentionToken(head: String): PromptCompletableToken.Mention? {
  val start = head.lastIndexOf(MENTION_TRIGGER)
  if (start < 0 || !opensWord(head, start)) return null
  val body = head.substring(start + 1)
  val plain = body.none(Char::isWhitespace)
  // `@/my dir/a` passes, since the split gives "", "my dir", "a"; `@/my dir /a` fails on the
  // segment "my dir ".
  val navigation = body.startsWith(MENTION_PATH_SEPARATOR) && body.split(MENTION_PATH_SEPARATOR).all(String::isPathSegment)
  return PromptCompletableToken.Mention(start, head.length, body).takeIf { plain || navigation }
}

private fun opensWord(text: String, index: Int): Boolean = index == 0 || text[index - 1].isWhitespace()

private fun String.isPathSegment(): Boolean = firstOrNull()?.isWhitespace() != true && lastOrNull()?.isWhitespace() != true
