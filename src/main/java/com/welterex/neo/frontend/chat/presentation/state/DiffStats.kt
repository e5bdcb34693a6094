package com.welterex.neo.frontend.chat.presentation.state

/**
 * Added / removed line counts of file-changing tool diffs.
 *
 * [linkSegmentIndex] is the content segment the stats link to, or `null`
 * for accumulated stats.
 */
data class DiffStats(
    val addedLines: Int,
    val removedLines: Int,
    val linkSegmentIndex: Int? = null,
) {
    /** Sum another set of stats into this one; the result carries no link. */
    operator fun plus(other: DiffStats): DiffStats =
        DiffStats(addedLines + other.addedLines, removedLines + other.removedLines)
}
