/*
 * Cleans Claude Code diffs by removing the no-newline marker from their text.
 */
package com.welterex.neo.plugin.backend.facade.claude

import com.welterex.neo.plugin.backend.facade.DiffNormalizerPort
import com.welterex.neo.plugin.engine.api.model.ToolContent

/**
 * Strips a trailing `No newline at end of file` marker line from the old and new text of
 * Claude Code's diffs.
 */
object ClaudeDiffNormalizer : DiffNormalizerPort {

    /**
     * The pattern matches a line break, an optional backslash, an optional space and then the
     * marker, and only at the very end of the text. For example, "a", a newline and then "\ No
     * newline at end of file" becomes just "a". A marker followed by one more newline is not
     * removed.
     */
    private val noNewlineMarker = Regex("\\R\\\\? ?No newline at end of file\\z")

    /**
     * A null oldText stays null, and all text other than the trailing marker is left unchanged.
     */
    override fun normalize(diff: ToolContent.Diff): ToolContent.Diff =
        diff.copy(oldText = diff.oldText?.withoutMarker(), newText = diff.newText.withoutMarker())

    private fun String.withoutMarker(): String = replace(noNewlineMarker, "")
}
