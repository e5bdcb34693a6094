/*
 * Kinds of text match, listed from a whole-value prefix down to a loose in-order subsequence.
 */
package com.welterex.neo.ui.foundation.text

enum class TextMatchKind {
    /** The whole value starts with the query. */
    Prefix,

    /** Every query term is the start of some word, in query order. */
    WordPrefixes,

    /** Every query term occurs somewhere as a contiguous run. */
    Substring,

    /** The characters occur in order, not necessarily adjacent. */
    Subsequence,
}
