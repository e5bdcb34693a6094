/*
 * Turns a mention's line and column range into the text it covers. readRangeText loads the whole
 * file on the IO dispatcher. cut then splits the file into lines, clamps the range to them and
 * joins the covered slices with \n. A bad path, an unreadable file or an impossible range all give
 * null rather than an exception.
 */
package com.welterex.neo.plugin.backend.acp.prompt

import com.welterex.neo.plugin.engine.api.model.LineColumn
import com.welterex.neo.plugin.engine.api.model.MessageMention
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the text of [range] from the file on disk, on the IO dispatcher. `null` if the uri is not a path,
 * the file can't be read or the range is not inside the file's lines. An `end.line` beyond the end of
 * the file is cropped to the last line.
 */
suspend fun readRangeText(range: MessageMention.Range): String? = withContext(Dispatchers.IO) {
    val file = runCatching { Path.of(range.uri) }.getOrNull() ?: return@withContext null
    val content = runCatching { Files.readString(file) }.getOrNull() ?: return@withContext null
    range.cut(content)
}

/**
 * Cuts the text slice [start; end] from the file [content]. Lines and columns are 1-based.
 * [LineColumn.LineEnd] means the end of the line and takes the line's full length.
 */
fun MessageMention.Range.cut(content: String): String? {
    var lines = content.lines()
    // Without this, content that ends in a newline would count an empty extra line, so an end.line
    // one past the real last line would not be cropped.
    if (lines.size > 1 && lines.last().isEmpty()) lines = lines.dropLast(1) // trailing \n is as if no extra line
    if (start.line < 1 || start.line > lines.size || start.line > end.line) return null
    val lastLine = minOf(end.line, lines.size)
    // An end beyond the file is read as the end of the last line, so its own column no longer
    // applies.
    val endColumn = if (end.line > lines.size) LineColumn.LineEnd else end.column
    val selected = lines.subList(start.line - 1, lastLine)
    // First line: from start until the end of the selection on the last one.
    val first = selected.first()
    // Columns outside the line are clamped rather than rejected, and a start that is not
    // LineColumn.At begins at index 0.
    val from = start.column.let { (it as? LineColumn.At)?.column?.let { c -> (c - 1).coerceIn(0, first.length) } ?: 0 }
    val last = selected.last()
    val to = when (endColumn) {
        is LineColumn.At -> (endColumn.column - 1).coerceIn(0, last.length)
        LineColumn.LineEnd -> last.length
    }
    // On a single line, an empty or reversed span gives null; for example "abc" with 1:2-1:4 gives
    // from 1 and to 3, which is "bc".
    if (selected.size == 1) return if (to > from) first.substring(from, to) else null
    // Across several lines this takes the tail of the first line, the whole middle lines and the
    // head of the last; for example "abc\ndef" with 1:2-2:2 gives "bc", "\n" and "d".
    return buildList {
        add(first.substring(from))
        addAll(selected.subList(1, selected.size - 1))
        add(last.substring(0, to))
    }.joinToString("\n")
}
