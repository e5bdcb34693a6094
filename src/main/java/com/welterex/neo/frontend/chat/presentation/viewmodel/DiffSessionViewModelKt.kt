/*
 * Decides whether two diff session ranges clash by comparing their revert offsets.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionUiRange

// Non-empty ranges conflict when they overlap; an empty range only conflicts with an identical range.
internal fun DiffSessionUiRange.conflictsWith(other: DiffSessionUiRange): Boolean =
    revertOffsets.run {
        val overlaps = startOffset.takeIf { it != endOffset }
            ?.let { start -> endOffset.takeIf { other.revertOffsets.startOffset != other.revertOffsets.endOffset }?.let { end -> start < other.revertOffsets.endOffset && other.revertOffsets.startOffset < end } }
        // If either range is empty, overlaps is null and only exact equality counts, so 3..3
        // conflicts with 3..3 but not with 1..5.
        overlaps ?: (startOffset == other.revertOffsets.startOffset && endOffset == other.revertOffsets.endOffset)
    }
