/*
 * Wraps a comment's text so that any existing instance is known to be non-blank.
 */
package com.welterex.neo.frontend.review

/**
 * The text of one review comment: non-blank at the boundary. The only
 * construction path rejects blank text.
 */
@JvmInline
value class ReviewCommentText private constructor(val value: String) {
    /**
     * Whitespace-only input such as "  " counts as blank and yields null.
     */
    companion object {
        /** null when [value] is blank. */
        fun of(value: String): ReviewCommentText? =
            if (value.isBlank()) null else ReviewCommentText(value)
    }
}
