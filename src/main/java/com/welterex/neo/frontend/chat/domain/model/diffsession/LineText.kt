/*
 * Splits text on newlines and records each line's start offset, so line ranges from diff blocks
 * map to character offsets.
 */
package com.welterex.neo.frontend.chat.domain.model.diffsession

class LineText(private val text: String) {
    /**
     * Empty text has no lines, and a trailing newline yields a final empty line.
     */
    val lines: List<String> = if (text.isEmpty()) emptyList() else text.split('\n')
    private val starts = IntArray(lines.size).also { array ->
        var offset = 0
        lines.forEachIndexed { index, line ->
            array[index] = offset
            // The +1 steps over the newline separator.
            offset += line.length + 1
        }
    }

    val contentLineCount: Int
        get() = lines.size - if (text.endsWith('\n')) 1 else 0

    fun lineStart(index: Int): Int = if (index < lines.size) starts[index] else text.length

    private fun lineEnd(index: Int): Int = if (index < lines.size) starts[index] + lines[index].length else text.length

    /**
     * An empty range is a zero-width point at startLine; otherwise it ends before the last line's
     * newline.
     */
    fun changedRange(startLine: Int, endLine: Int): DiffSessionOffsets = if (startLine == endLine) DiffSessionOffsets(lineStart(startLine), lineStart(startLine))
    else DiffSessionOffsets(lineStart(startLine), lineEnd(endLine - 1))

    /**
     * At the text's end, the preceding newline is taken instead: for "a\nb", replacedRange(1,2)
     * covers offsets 1 to 3, "\nb".
     */
    fun replacedRange(startLine: Int, endLine: Int): DiffSessionOffsets = if (endLine < lines.size) DiffSessionOffsets(lineStart(startLine), lineStart(endLine))
    else DiffSessionOffsets(if (startLine > 0) lineEnd(startLine - 1) else 0, text.length)

    fun textOf(offsets: DiffSessionOffsets): String = text.substring(offsets.startOffset, offsets.endOffset)
}
