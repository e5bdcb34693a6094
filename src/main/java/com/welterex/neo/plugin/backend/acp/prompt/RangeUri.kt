/*
 * Writes a mention range into a uri with a #L fragment and reads it back. toRangeUri builds the
 * base uri and formats both positions. parseRangeUri matches the whole string against RANGE_URI,
 * turns a file: base back into a local path and rebuilds the positions. A missing end column
 * stands for LineEnd in both directions, so a range that ends at a line end keeps that end after a
 * round trip.
 */
package com.welterex.neo.plugin.backend.acp.prompt

import com.welterex.neo.plugin.engine.api.model.LineColumn
import com.welterex.neo.plugin.engine.api.model.LinePosition
import com.welterex.neo.plugin.engine.api.model.MessageMention
import java.net.URI
import java.nio.file.Path
import kotlin.text.MatchGroupCollection
import kotlin.text.Regex

/**
 * Encodes a selection in a uri as `#L<line>:<column>-<line>[:<column>]` with 1-based positions;
 * an end without a column means the end of the line, see [LineColumn.LineEnd].
 * [parseRangeUri] restores the range from such a uri.
 */

/** `file:///path#L1:22-19:36`; an end at the line end is written without a column. Falls back to the raw uri as base. */
fun MessageMention.Range.toRangeUri(): String {
    // Path.of plus toUri yields an absolute file: uri, which pathOf turns back into a path when
    // parsing; a uri that isn't a valid path is kept as given.
    val base = runCatching { Path.of(uri).toUri().toString() }.getOrDefault(uri)
    return "$base#L${start.format()}-${end.format()}"
}

/**
 * Restores the selection from the uri produced by [toRangeUri]. `null` if the uri doesn't match,
 * its base is not a usable path, a coordinate is below 1 or the end is before the start.
 */
fun parseRangeUri(uri: String): MessageMention.Range? {
    val groups = RANGE_URI.matchEntire(uri)?.groups ?: return null
    val filePath = pathOf(groups.text("base")) ?: return null
    val startLine = groups.number("startLine")
    val startColumn = groups.number("startColumn")
    val endLine = groups.number("endLine")
    val endColumn = groups["endColumn"]?.value?.toInt()
    // The coordinates are 1-based and the end cannot be before the beginning.
    val inOrder = startLine < endLine || startLine == endLine && (endColumn == null || startColumn <= endColumn!!)
    // For example "…#L3:5-3:2" fails the order check, and "…#L0:1-2" fails the 1-based check.
    if (listOfNotNull(startLine, startColumn, endLine, endColumn).any { it < 1 } || !inOrder) return null
    return MessageMention.Range(
        uri = filePath,
        start = LinePosition(startLine, LineColumn.At(startColumn)),
        end = LinePosition(endLine, endColumn?.let { LineColumn.At(it) } ?: LineColumn.LineEnd),
    )
}

/**
 * For example, a start of (1, At 22) gives "1:22" and an end of (19, LineEnd) gives "19".
 */
private fun LinePosition.format(): String = when (val col = column) {
    is LineColumn.At -> "$line:${col.column}"
    LineColumn.LineEnd -> "$line"
}

/**
 * Each number has at most nine digits, so toInt cannot overflow Int. The base is greedy, so if the
 * path itself contains "#L", the last matching suffix is the one parsed.
 */
private val RANGE_URI = Regex("(?<base>.+)#L(?<startLine>\\d{1,9}):(?<startColumn>\\d{1,9})-(?<endLine>\\d{1,9})(?::(?<endColumn>\\d{1,9}))?")

private const val FILE_SCHEME = "file:"

/** "file:///…" → the local path (`null` if it can't be converted); anything else is taken as a path as is. */
private fun pathOf(base: String): String? = if (base.startsWith(FILE_SCHEME)) {
    // A malformed uri, or one that Path.of can't map to a local path, becomes null and rejects the
    // whole parse.
    runCatching { Path.of(URI(base)).toString() }.getOrNull()
} else base

/**
 * text is only called for groups the regex always fills, so requireNotNull never fails here.
 */
private fun MatchGroupCollection.text(name: String): String = requireNotNull(this[name]).value
private fun MatchGroupCollection.number(name: String): Int = text(name).toInt()
