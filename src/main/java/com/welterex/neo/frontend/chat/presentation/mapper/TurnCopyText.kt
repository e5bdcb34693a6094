/*
 * Builds the clipboard text for an assistant turn by walking the chat rows backwards from a given
 * row.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.presentation.state.ChatRowUiState

private const val ASSISTANT_SEGMENT_SEPARATOR = "\n\n"

/**
 * Joins the assistant text backwards from [rowKey] through the run of preceding assistant rows — the
 * whole turn, the user message excluded. Tool groups, subagent and workflow runs and image rows are
 * stepped over rather than treated as a boundary; the turn ends at the next [ChatRowUiState.UserMessage].
 * Blank segments drop from the copy.
 */
internal fun turnCopyText(rows: List<ChatRowUiState>, rowKey: String): String {
    // If the key repeats, indexOfLast picks the last row with that key; an unknown key yields
    // empty text.
    val anchor = rows.indexOfLast { it.key == rowKey }
    if (anchor < 0) return ""
    val segments = ArrayList<String>()
    for (index in anchor downTo 0) {
        when (val row = rows[index]) {
            is ChatRowUiState.AssistantMessage -> segments.add(row.text)
            is ChatRowUiState.ToolGroup,
            is ChatRowUiState.SubagentRun,
            is ChatRowUiState.WorkflowRun,
            is ChatRowUiState.ToolImages,
            -> Unit

            is ChatRowUiState.UserMessage -> break
        }
    }
    // Segments were gathered newest first, so they are reversed before joining. For rows User,
    // A(hi), Tool, A(done) anchored on the last row, the result is hi, a blank line, then done.
    return segments.asReversed().filter(String::isNotBlank).joinToString(ASSISTANT_SEGMENT_SEPARATOR)
}
