/*
 * Helpers that pull diffs out of tool content and replace text only on a single match.
 */
@file:JvmName("DiffSessionStateKt")

package com.welterex.neo.plugin.engine.core.diffsession

import com.welterex.neo.plugin.engine.api.model.ToolContent

internal fun List<ToolContent>.reportedDiffs(): List<ReportedDiff> = this
    .mapNotNull { content ->
        when (content) {
            is ToolContent.Text -> null
            is ToolContent.Diff -> {
                val (path, oldText, newText) = content
                ReportedDiff(path, oldText, newText)
            }

            is ToolContent.Image -> null
        }
    }

internal fun String.replacingOnce(
    fragment: String,
    replacement: String,
): String {
    // An empty fragment changes only empty text, which then becomes the replacement.
    if (fragment.isEmpty()) {
        return this
            .ifEmpty {
                replacement
            }
    }
    val startIndex = indexOf(fragment)
    // Replaces only a unique match; searching again from startIndex + 1 also catches overlaps, so
    // "aaa" with fragment "aa" stays unchanged.
    val matches = startIndex >= 0 && indexOf(fragment, startIndex + 1) < 0
    val newContent = if (matches) {
        replaceRange(startIndex, startIndex + fragment.length, replacement)
    } else {
        this
    }
    return newContent
}
