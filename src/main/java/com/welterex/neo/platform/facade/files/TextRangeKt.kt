@file:JvmName("TextRangeKt")

package com.welterex.neo.platform.facade.files

/** A range is valid when its start is non-negative and not past its end. */
public fun TextRange.isValid(): Boolean = 0 <= start && start <= end

/**
 * Apply a batch of [TextEdit]s to this string as one operation. Edits are applied
 * from the highest [TextRange.start] down so earlier offsets stay stable; invalid
 * or out-of-bounds edits are skipped rather than throwing, returning the source
 * string unchanged where nothing applies.
 */
public fun String.withEdits(edits: List<TextEdit>): String =
    edits.filter { it.range.isValid() }.sortedByDescending { it.range.start }.fold(this) { acc, edit ->
        if (edit.range.end <= this.length && edit.range.end <= acc.length) acc.replaceRange(edit.range.start, edit.range.end, edit.text) else acc
    }
