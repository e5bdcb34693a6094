/*
 * Shows one background item (a task, subagent or workflow) in a bottom sheet, with a header row
 * and a body chosen by the item's kind. BackgroundItemSheet is the entry point. It keeps the last
 * non-null item so the header and body can still draw it while the sheet closes. stopAction turns
 * an item into the ChatAction its stop button sends through onAction, or into null to hide the
 * button. Subagents show their transcript in the shared chat message list, workflows show
 * WorkflowSheetBody, and plain tasks get an empty body.
 */
package com.welterex.neo.frontend.chat.presentation.component.background

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.component.message.ChatMessageList
import com.welterex.neo.frontend.chat.presentation.component.tool.ToolDetailsScope
import com.welterex.neo.frontend.chat.presentation.component.tool.ToolDiffScope
import com.welterex.neo.frontend.chat.presentation.component.tool.mutedContentColor
import com.welterex.neo.frontend.chat.presentation.state.BackgroundItemUiState
import com.welterex.neo.frontend.chat.presentation.state.ChatContentUiState
import com.welterex.neo.frontend.chat.presentation.state.PermissionRequestUiState
import com.welterex.neo.frontend.chat.presentation.theme.BackgroundTasksTabDefaults
import com.welterex.neo.ui.foundation.button.CircleIconButton
import com.welterex.neo.ui.foundation.button.CircleIconButtonDefaults
import com.welterex.neo.ui.foundation.button.StopButton
import com.welterex.neo.ui.foundation.disclosure.BottomSheet
import com.welterex.neo.ui.foundation.disclosure.BottomSheetDefaults
import com.welterex.neo.ui.foundation.text.stringResource
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Stop action for the item's stop button; `null` → show no stop control. */
internal fun BackgroundItemUiState.stopAction(): ChatAction? = when (this) {
    is BackgroundItemUiState.Task ->
        ChatAction.StopAsyncTask(taskId = id).takeIf { isStoppable }
    is BackgroundItemUiState.Subagent ->
        ChatAction.CancelSubagent(runId = id).takeIf { isCancellable }
    is BackgroundItemUiState.Workflow -> stop
}

/** Sheet header — optional back button, kind icon, title, status badge, and stop pushed to the trailing edge. */
@Composable
internal fun BackgroundItemSheetHeader(
    item: BackgroundItemUiState,
    onAction: (ChatAction) -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // The row has a fixed header height, and every child, including the optional back button, is
    // separated by the same titleToStatus gap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(BottomSheetDefaults.HeaderHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(BackgroundTasksTabDefaults.TitleToStatus),
    ) {
        // When no onBack is supplied, the row starts directly with the kind icon.
        if (onBack != null) {
            // Clicking only calls onBack; it does not dismiss the sheet or send a ChatAction.
            CircleIconButton(
                icon = AllIconsKeys.General.ArrowLeft,
                onClick = onBack,
                modifier = Modifier.testTag("chat-background-tasks-sheet-back"),
                size = CircleIconButtonDefaults.compactSize,
            )
        }
        // The icon has no content description; the title next to it carries the text.
        Icon(
            key = item.kindIconKey(),
            contentDescription = null,
            modifier = Modifier.size(BottomSheetDefaults.HeaderIconSize),
        )
        // weight(1f) gives the title all the leftover width, which pushes status and stop to the
        // trailing edge. A single unwrapped line with an ellipsis keeps long titles from squeezing
        // them out.
        BasicText(
            text = item.title,
            modifier = Modifier
                .weight(1f)
                .testTag("chat-background-tasks-sheet-title"),
            style = LocalTextStyle.current,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        // Status always renders, before the optional stop button.
        BackgroundItemStatus(item = item)
        // A null result hides the stop button. That happens for a Task that is not stoppable, a
        // Subagent that is not cancellable, or a Workflow whose stop is null. For example, a Task
        // with isStoppable false gets no button. Otherwise the click sends the action computed
        // here.
        item.stopAction()?.let { stop ->
            StopButton(
                onClick = { onAction(stop) },
                modifier = Modifier.testTag("chat-background-tasks-sheet-stop"),
            )
        }
    }
}

/** Sheet body — a transcript of the subagent's work. Workflows render the
 *  stage-card [WorkflowSheetBody] in the sheet slot instead and never reach here. */
@Composable
internal fun BackgroundItemSheetBody(
    item: BackgroundItemUiState.Subagent,
    pendingPermissions: ImmutableList<PermissionRequestUiState>,
    onAction: (ChatAction) -> Unit,
    onOpenRun: ((String) -> Unit)? = {},
    toolDetails: (@Composable ToolDetailsScope.() -> Unit)? = null,
    toolDiffActions: (@Composable ToolDiffScope.() -> Unit)? = null,
) {
    // An empty transcript shows a muted, localized placeholder instead of an empty message list.
    if (item.transcript.isEmpty()) {
        BasicText(
            text = stringResource("background.sheet.empty"),
            style = LocalTextStyle.current.copy(color = mutedContentColor),
            modifier = Modifier.testTag("chat-background-tasks-sheet-empty"),
        )
    } else {
        // The subagent's id is passed as sessionId. Its transcript and the sheet's pending
        // permissions are wrapped in a ChatContentUiState so the regular chat list can render
        // them, and the callbacks pass through unchanged.
        ChatMessageList(
            activeChatId = item.id,
            content = ChatContentUiState(rows = item.transcript, pendingPermissions = pendingPermissions),
            onAction = onAction,
            modifier = Modifier.fillMaxSize(),
            onOpenRun = onOpenRun ?: {},
            toolDetails = toolDetails,
            toolDiffActions = toolDiffActions,
        )
    }
}

/**
 * Whether the sheet is visible depends only on item being non-null. Calling onDismiss is how the
 * caller learns it should clear item. onOpenStage falls back to onOpenRun unless it is set
 * separately.
 */
@Composable
fun BoxScope.BackgroundItemSheet(
    item: BackgroundItemUiState?,
    pendingPermissions: ImmutableList<PermissionRequestUiState>,
    onAction: (ChatAction) -> Unit,
    onDismiss: () -> Unit,
    onOpenRun: ((String) -> Unit)? = {},
    onOpenStage: ((String) -> Unit)? = onOpenRun,
    onBack: (() -> Unit)? = null,
    toolDetails: (@Composable ToolDetailsScope.() -> Unit)? = null,
    toolDiffActions: (@Composable ToolDiffScope.() -> Unit)? = null,
) {
    // Keeps the last non-null item so the sheet content stays while it animates out.
    val shown = remember { androidx.compose.runtime.mutableStateOf(item) }
    // This write runs during composition, so the cached value follows every new non-null item,
    // while a null leaves the previous one in place. For example, passing A and then null keeps A
    // in the header and body as the sheet hides. The remember has no key, so the cache lasts as
    // long as this call site.
    if (item != null) shown.value = item
    // visible reads the live item, but the header and body read the cached value. This is why
    // content stays in place during the closing animation.
    BottomSheet(
        visible = item != null,
        onDismissRequest = onDismiss,
        header = {
            shown.value?.let { BackgroundItemSheetHeader(item = it, onAction = onAction, onBack = onBack) }
        },
        content = {
            when (val currentItem = shown.value) {
                is BackgroundItemUiState.Workflow ->
                    WorkflowSheetBody(item = currentItem, onAction = onAction, onOpenStage = onOpenStage ?: {})
                is BackgroundItemUiState.Subagent ->
                    BackgroundItemSheetBody(
                        item = currentItem,
                        pendingPermissions = pendingPermissions,
                        onAction = onAction,
                        onOpenRun = onOpenRun,
                        toolDetails = toolDetails,
                        toolDiffActions = toolDiffActions,
                    )
                is BackgroundItemUiState.Task, null -> {}
            }
        },
    )
}
