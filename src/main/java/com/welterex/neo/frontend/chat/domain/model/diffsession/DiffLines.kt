/*
 * Builds a flat line diff of an optional old text against a new text. Both texts are normalized
 * and split into lines. lineDiff produces change blocks, and the blocks are walked in order. For
 * each block, removed lines come first, then added lines, with unchanged new lines filled in as
 * context between and after blocks.
 */
package com.welterex.neo.frontend.chat.domain.model.diffsession

fun diffLines(
    oldText: String?,
    newText: String,
): List<DiffLine> {
    // A null old text becomes empty, so every new line comes out as ADDED.
    val oldLines = contentLines(oldText.orEmpty())
    val newLines = contentLines(newText)
    val blocks = lineDiff(oldLines, newLines)

    return buildList {
        var newCursor = 0

        fun addContextUpTo(newIndex: Int) {
            while (newCursor < newIndex) {
                add(DiffLine(newLines[newCursor], DiffLineKind.CONTEXT))
                newCursor += 1
            }
        }

        for (block in blocks) {
            addContextUpTo(block.currentStartLine)
            for (offset in block.originalStartLine until block.originalEndLine) add(DiffLine(oldLines[offset], DiffLineKind.REMOVED))
            for (offset in block.currentStartLine until block.currentEndLine) add(DiffLine(newLines[offset], DiffLineKind.ADDED))
            // Moving the cursor past the block's added lines keeps them from being repeated as
            // context. Blocks must ascend by currentStartLine.
            newCursor = block.currentEndLine
        }
        addContextUpTo(newLines.size)
    }
}

private fun contentLines(text: String): List<String> {
    // CRLF is converted before lone CR, so a Windows line ending becomes one newline instead of
    // two.
    val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
    val lines = LineText(normalized)
    return lines.lines.take(lines.contentLineCount)
}
