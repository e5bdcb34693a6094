/*
 * Builds range mentions either from an editor selection or from a pair of whole line numbers. A
 * selection maps its line and column straight across. A whole-line range starts at column 1 and
 * ends at the line-end marker. Only the whole-line form normalizes the path, so the two can
 * produce different URIs for the same file.
 */
package com.welterex.neo.frontend.chat.application.mention

import com.welterex.neo.platform.facade.files.EditorPosition
import com.welterex.neo.platform.facade.files.EditorSelection
import com.welterex.neo.plugin.engine.api.model.LineColumn
import com.welterex.neo.plugin.engine.api.model.LinePosition
import com.welterex.neo.plugin.engine.api.model.MessageMention

import java.nio.file.Path

/**
 * A [MessageMention.Range] for [selection], carrying its start and end line/column positions.
 */
fun rangeMentionOf(selection: EditorSelection): MessageMention.Range = MessageMention.Range(
    uri = selection.path.toString(),
    start = selection.start.toLinePosition(),
    end = selection.end.toLinePosition(),
)

/**
 * A [MessageMention.Range] for whole lines [startLine]..[endLine] of [file]: it starts at
 * column 1 of [startLine] and ends at [LineColumn.LineEnd] of [endLine].
 */
fun selectMentionOf(file: Path, startLine: Int, endLine: Int): MessageMention.Range =
    MessageMention.Range(
        uri = file.normalize().toString(),
        start = LinePosition(startLine, LineColumn.At(1)),
        end = LinePosition(endLine, LineColumn.LineEnd),
    )

/**
 * Line and column are copied unchanged, with no shift between zero- and one-based counting.
 */
private fun EditorPosition.toLinePosition() =
    LinePosition(line = line, column = LineColumn.At(column))
