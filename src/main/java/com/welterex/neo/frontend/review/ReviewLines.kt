/*
 * Represents a validated 1-based inclusive line range and cuts that range's text out of a file's
 * contents, returning null once the file is shorter than the range.
 */
package com.welterex.neo.frontend.review

/**
 * The lines a comment points at, 1-based inclusive: both bounds ≥ 1, [start] ≤ [end].
 * A zero or inverted range is not a selection, so the only construction path rejects it.
 */
@ConsistentCopyVisibility
data class ReviewLines private constructor(val start: Int, val end: Int) {
    /**
     * The slice of [fileText] these lines name, or null when the file no longer
     * reaches that far.
     */
    fun textIn(fileText: String): String? {
        // A file's trailing newline is the ending of its last LINE, not the start
        // of a phantom one: "a\nb\n" is two lines.
        val lines = fileText.removeSuffix("\n").split('\n')
        // For "a\nb\n", lines is [a, b], so range 2..3 gives null while 2..2 gives "b".
        if (end > lines.size) return null
        // 1-based and inclusive on both ends; start ≥ 1 makes start-1 ≥ 0.
        return lines.subList(start - 1, end).joinToString("\n")
    }

    /**
     * For example, of(0, 2) and of(3, 2) are null, and of(2, 2) is a one-line range.
     */
    companion object {
        /** The construction path; null when either bound is below 1 or the range is inverted. */
        fun of(start: Int, end: Int): ReviewLines? =
            if (start >= 1 && start <= end) ReviewLines(start, end) else null
    }
}
