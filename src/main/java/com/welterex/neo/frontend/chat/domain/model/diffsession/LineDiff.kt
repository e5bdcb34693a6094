/*
 * Computes changed line regions between two texts by trimming the common leading and trailing
 * lines, then reporting the rest as one block or as per-position runs.
 */
package com.welterex.neo.frontend.chat.domain.model.diffsession

fun lineDiff(originalContent: String, currentContent: String): List<LineDiffBlock> {
    // Identical strings return no blocks without splitting into lines.
    if (originalContent == currentContent) return emptyList()
    val original = LineText(originalContent)
    val current = LineText(currentContent)
    return lineDiff(original.lines, current.lines)
}

fun lineDiff(original: List<String>, current: List<String>): List<LineDiffBlock> {
    val maxCommon = minOf(original.size, current.size)
    var prefix = 0
    while (prefix < maxCommon && original[prefix] == current[prefix]) prefix += 1
    var suffix = 0
    // The bound keeps the suffix from overlapping the prefix: ["a","b"] against ["a","x","b"]
    // gives prefix 1, suffix 1 and block (1,1,1,2).
    while (
        suffix < maxCommon - prefix &&
        original[original.size - 1 - suffix] == current[current.size - 1 - suffix]
    ) {
        suffix += 1
    }
    val originalEnd = original.size - suffix
    val currentEnd = current.size - suffix
    // When the remaining middles differ in length, the whole middle becomes one block.
    if (originalEnd != currentEnd) {
        return listOf(
            LineDiffBlock(
                originalStartLine = prefix,
                originalEndLine = originalEnd,
                currentStartLine = prefix,
                currentEndLine = currentEnd,
            ),
        )
    }
    val result = mutableListOf<LineDiffBlock>()
    var index = prefix
    // With equal lengths, lines are compared in place, and each run of mismatches becomes its own
    // block.
    while (index < originalEnd) {
        if (original[index] == current[index]) {
            index += 1
            continue
        }
        val start = index
        while (index < originalEnd && original[index] != current[index]) index += 1
        result += LineDiffBlock(start, index, start, index)
    }
    return result
}
