/*
 * Describes one change with display offsets, separate revert offsets, the text it replaced, and
 * its line counts.
 */
package com.welterex.neo.frontend.chat.domain.model.diffsession

data class DiffSessionUiRange(
    val offsets: DiffSessionOffsets,
    val revertOffsets: DiffSessionOffsets,
    val removedText: String,
    val addedLines: Int,
    val removedLines: Int,
) {
    /**
     * Builds the result from revertOffsets, not offsets.
     */
    internal fun revert(): DiffSessionRevert = DiffSessionRevert(
        startOffset = revertOffsets.startOffset,
        endOffset = revertOffsets.endOffset,
        removedText = removedText,
    )
}
