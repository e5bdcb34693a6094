/*
 * Maps a background item's kind and run state to its icon, status label key and status-dot
 * indication, and renders the status zone from them. BackgroundItemStatus emits the optional dot,
 * then a single-line muted label, then the elapsed time. The label and the time both copy the
 * ambient text style with the muted content color. kindIconKey is separate and left to callers.
 */
package com.welterex.neo.frontend.chat.presentation.component.background

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable

import com.welterex.neo.frontend.chat.presentation.component.tool.mutedContentColor
import com.welterex.neo.frontend.chat.presentation.component.tool.SubagentIconKey
import com.welterex.neo.frontend.chat.presentation.component.tool.ToolStatusDot
import com.welterex.neo.frontend.chat.presentation.component.tool.ToolStatusIndication
import com.welterex.neo.frontend.chat.presentation.component.tool.workflowIconKey
import com.welterex.neo.frontend.chat.presentation.state.BackgroundItemUiState
import com.welterex.neo.frontend.chat.presentation.state.BackgroundTaskType
import com.welterex.neo.frontend.chat.presentation.state.ElapsedUiState
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.ui.foundation.card.ElapsedTimeText
import com.welterex.neo.ui.foundation.text.stringResource

import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Kind icon for a background item. */
fun BackgroundItemUiState.kindIconKey(): IconKey = when (this) {
    is BackgroundItemUiState.Subagent -> SubagentIconKey
    is BackgroundItemUiState.Workflow -> workflowIconKey
    is BackgroundItemUiState.Task -> when (taskType) {
        // Task items choose their icon by task type, and WORKFLOW tasks reuse the same icon as
        // workflow items.
        BackgroundTaskType.SHELL -> AllIconsKeys.Debugger.Console
        BackgroundTaskType.WORKFLOW -> workflowIconKey
        BackgroundTaskType.MONITOR -> AllIconsKeys.General.Show
        BackgroundTaskType.TASK -> AllIconsKeys.Toolwindows.Task
    }
}

/** Resource key for the status label. */
private fun SubagentRunState.labelKey(): String = when (this) {
    // The when expression covers every run state, so a new state will not compile until it gets a
    // label key.
    SubagentRunState.RUNNING -> "background.status.running"
    SubagentRunState.PAUSED -> "background.status.paused"
    SubagentRunState.COMPLETED -> "background.status.completed"
    SubagentRunState.FAILED -> "background.status.failed"
    SubagentRunState.CANCELLED -> "background.status.cancelled"
    SubagentRunState.DISCONNECTED -> "background.status.disconnected"
}

/** Status dot indication for the item, or null when no dot is shown. */
internal fun BackgroundItemUiState.statusIndication(): ToolStatusIndication? = when {
    // Branches are tried in order, so CANCELLED wins over isFailure, and any failure wins over a
    // pending permission. For example, a failed subagent with a pending permission shows FAILED.
    status == SubagentRunState.CANCELLED -> ToolStatusIndication.CANCELLED
    status.isFailure -> ToolStatusIndication.FAILED
    // This branch requires a Subagent, so workflows and tasks never get AWAITING_INPUT.
    this is BackgroundItemUiState.Subagent && hasPendingPermission -> ToolStatusIndication.AWAITING_INPUT
    // A terminal state that is neither cancelled nor a failure falls through to null, so no dot is
    // drawn.
    !status.isTerminal -> ToolStatusIndication.RUNNING
    else -> null
}

/**
 * The item's status zone: the status dot, the status text, and an elapsed-time readout.
 */
@Composable
fun BackgroundItemStatus(item: BackgroundItemUiState) {
    // When the indication is null the dot is skipped, but the label and time still render.
    item.statusIndication()?.let { ToolStatusDot(it) }
    // softWrap false together with maxLines 1 keeps the status label on a single line.
    BasicText(
        text = stringResource(item.status.labelKey()),
        style = LocalTextStyle.current.copy(color = mutedContentColor),
        softWrap = false,
        maxLines = 1,
    )
    BackgroundItemTime(item)
}

/** Elapsed time since start, or the final duration once finished. */
@Composable
private fun BackgroundItemTime(item: BackgroundItemUiState) {
    // An item with no elapsed state gets no time readout at all.
    val timer = item.elapsed ?: return
    // Only a Finished timer passes an end time; every other timer passes null for
    // finishedAtMillis.
    ElapsedTimeText(
        startedAtMillis = timer.startedAtMillis,
        endedAtMillis = (timer as? ElapsedUiState.Finished)?.finishedAtMillis,
        style = LocalTextStyle.current.copy(color = mutedContentColor),
    )
}
