/*
 * Describes a changed region as half-open line ranges in the original and current texts; the
 * counts are the range lengths.
 */
package com.welterex.neo.frontend.chat.domain.model.diffsession

data class LineDiffBlock(
    val originalStartLine: Int,
    val originalEndLine: Int,
    val currentStartLine: Int,
    val currentEndLine: Int,
) {
    val addedLines: Int
        get() = currentEndLine - currentStartLine

    val removedLines: Int
        get() = originalEndLine - originalStartLine
}
