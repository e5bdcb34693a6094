/*
 * Builds the UI state for a subagent run from its chat element. The nested elements are first
 * mapped to chat rows. Status, label, timing, preview lines, the pending-permission flag and
 * cancellability are then derived from those rows and the run's own fields. Pending permission
 * bubbles up from nested tool groups and inner runs.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.presentation.state.ChatRowUiState
import com.welterex.neo.frontend.chat.presentation.state.SUBAGENT_PREVIEW_ROWS
import com.welterex.neo.frontend.chat.presentation.state.SubagentPreviewRow
import com.welterex.neo.frontend.chat.presentation.state.SubagentRunUiState
import com.welterex.neo.plugin.engine.api.model.SubagentRunKey
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.core.ChatElement
import kotlinx.collections.immutable.toImmutableList

/**
 * Lines starting with this marker are left out of previews.
 */
private const val CODE_FENCE = "```"

internal fun subagentRunUiState(run: ChatElement.SubagentRun, context: ChatRowContext): SubagentRunUiState {
    val nestedRows = chatRows(run.nested, context)
    // A run with no status yet is treated as running.
    val runState = run.status ?: SubagentRunState.RUNNING
    val isSession = run.key is SubagentRunKey.Session
    // This holds only for a foreground run that has reached a terminal state and has a recorded
    // start time.
    val hasTerminalElapsed = !run.runsInBackground && runState.isTerminal && run.startedAtMillis != null
    return SubagentRunUiState(
        runId = run.key.value,
        status = runState,
        titleSegments = parseToolTitle(run.title) { path -> context.toolPathResolver.resolve(path) }.toImmutableList(),
        nestedLog = nestedRows,
        previewRows = previewRows(nestedRows, run.content).toImmutableList(),
        startedAtMillis = if (!run.runsInBackground || isSession) run.startedAtMillis else null,
        finishedAtMillis = if (hasTerminalElapsed ||
            (isSession && runState.isTerminal && run.startedAtMillis != null)
        ) {
            // This value is set when a foreground run, or a session run, is terminal and has a
            // start time. In every other case it is null.
            run.timestampMillis
        } else {
            null
        },
        runsInBackground = run.runsInBackground,
        isSession = isSession,
        hasPendingPermission = run.key.value in context.pendingPermissionIds ||
            nestedRows.hasPendingPermission(),
        isCancellable = run.canCancel && !runState.isTerminal,
    )
}

/**
 * Only direct rows are checked, because an inner run's flag was already computed recursively when
 * that run was mapped.
 */
private fun List<ChatRowUiState>.hasPendingPermission(): Boolean = any { row ->
    when (row) {
        is ChatRowUiState.ToolGroup -> row.hasPendingPermission
        is ChatRowUiState.SubagentRun -> row.run.hasPendingPermission
        is ChatRowUiState.AssistantMessage,
        is ChatRowUiState.ToolImages,
        is ChatRowUiState.UserMessage,
        is ChatRowUiState.WorkflowRun,
        -> false
    }
}

private fun previewRows(log: List<ChatRowUiState>, content: List<ToolContent>): List<SubagentPreviewRow> {
    val rows = log.flatMap { row ->
        when (row) {
            is ChatRowUiState.AssistantMessage -> textRows(row.text)
            is ChatRowUiState.ToolGroup -> row.tools.map { SubagentPreviewRow.Tool(it) }
            is ChatRowUiState.SubagentRun -> listOf(SubagentPreviewRow.InnerRun(row.run))
            is ChatRowUiState.ToolImages -> emptyList()
            is ChatRowUiState.UserMessage -> textRows(row.text)
            is ChatRowUiState.WorkflowRun -> listOf(SubagentPreviewRow.Text(row.run.title))
        }
    }.ifEmpty {
        // When the log yields no rows at all, the run's text content is joined with newlines and
        // split into preview lines instead.
        textRows(content.filterIsInstance<ToolContent.Text>().joinToString("\n") { it.text })
    }
    // Only the last three preview rows are kept; five rows give rows three to five.
    return rows.takeLast(SUBAGENT_PREVIEW_ROWS)
}

/**
 * Blank lines and code-fence lines are dropped, and the rest are trimmed. For example,
 * "```kotlin\n  val x\n```" gives the single row "val x".
 */
private fun textRows(text: String): List<SubagentPreviewRow.Text> = text.lines()
    .filter { it.isNotBlank() && !it.trimStart().startsWith(CODE_FENCE) }
    .map { SubagentPreviewRow.Text(it.trim()) }
