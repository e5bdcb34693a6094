/*
 * Caches the last source text and its split lines so a growing stream is re-split incrementally.
 * The initial state, "" with a single empty line, matches what "".split('\n') yields.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList

/**
 * Splits a streaming source text into lines. When the new text extends the previous one, only the
 * last line and the appended tail are re-split; the earlier entries are kept as they are.
 *
 * On a change that is not an append, the prefix check fails and the whole list is rebuilt.
 */
internal class StreamingLineSplitter {
  private var code: String = ""
  private var lines: PersistentList<String> = persistentListOf("")

  fun lines(code: String): ImmutableList<String> {
    // When the text is unchanged, the cached list instance is returned as is.
    if (code != this.code) {
      lines =
        if (code.startsWith(this.code)) {
          // The start index of the old last line. The last line is re-split because it may have
          // been incomplete. For example, old "a\nbc" gives [a, bc] and tailFrom 2; new
          // "a\nbcd\ne" re-splits "bcd\ne", which yields [a, bcd, e].
          val tailFrom = this.code.length - lines.last().length
          lines.removingAt(lines.size - 1).addingAll(code.substring(tailFrom).split('\n'))
        } else {
          code.split('\n').toPersistentList()
        }
      this.code = code
    }
    return lines
  }
}
