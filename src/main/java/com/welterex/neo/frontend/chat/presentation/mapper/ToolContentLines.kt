/*
 * Turns a tool's content into prefixed display lines and picks a short preview window from them.
 * contentLines tags every line with a kind, and previewWindow reads those kinds to find the first
 * REMOVED or ADDED row and the PATH line above it, so both functions must agree on the kind
 * values.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffLineKind
import com.welterex.neo.frontend.chat.domain.model.diffsession.diffLines
import com.welterex.neo.plugin.engine.api.model.ToolContent

/**
 * The content flattened to display lines, one line per entry. A [ToolContent.Text] is split on its own
 * newlines; a [ToolContent.Diff] is its path line followed by the line-diffed context, removed and added
 * rows. A [ToolContent.Image] carries no lines and yields an empty list.
 */
internal fun ToolContent.contentLines(): List<ToolContentLine> = when (this) {
    is ToolContent.Text -> text.lineSequence().map { ToolContentLine(it, ToolContentLineKind.TEXT) }.toList()
    is ToolContent.Diff -> buildList {
        add(ToolContentLine(path, ToolContentLineKind.PATH))
        diffLines(oldText, newText).forEach { line ->
            when (line.kind) {
                // The two-character prefixes keep context, removed and added text aligned in the
                // same column.
                DiffLineKind.CONTEXT -> add(ToolContentLine("  ${line.text}", ToolContentLineKind.CONTEXT))
                DiffLineKind.REMOVED -> add(ToolContentLine("- ${line.text}", ToolContentLineKind.REMOVED))
                DiffLineKind.ADDED -> add(ToolContentLine("+ ${line.text}", ToolContentLineKind.ADDED))
            }
        }
    }
    is ToolContent.Image -> emptyList()
}

/**
 * Up to [limit] lines of the collapsed preview. When there is no change, or the first change lies within
 * the first [limit] lines, the preview shows from the top. Otherwise it starts one line before the first
 * change, headed by the nearest path line above it.
 */
internal fun previewWindow(lines: List<ToolContentLine>, limit: Int): List<ToolContentLine> {
    val first = lines.indexOfFirst { it.kind == ToolContentLineKind.REMOVED || it.kind == ToolContentLineKind.ADDED }
    if (first < limit) return lines.take(limit)
    val hunk = (first - 1 downTo 0).firstOrNull { lines[it].kind == ToolContentLineKind.PATH }
    val start = maxOf(first - 1, (hunk ?: -1) + 1)
    val header = listOfNotNull(hunk?.let(lines::get))
    return header + lines.drop(start).take(limit - header.size)
}
