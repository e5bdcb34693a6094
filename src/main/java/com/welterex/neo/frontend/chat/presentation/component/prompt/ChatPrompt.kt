/*
 * Builds the chat prompt area as one Compose column: an optional edit row and an accordion of
 * accessory tabs, a notice slot, the bordered input shell, then a footer. The input shell holds
 * completion suggestions, the text field, a send or stop control and a toolbar. ChatPrompt reads
 * the prompt's live state from PromptController and turns user gestures into ChatAction values
 * passed to onAction. Local remembered state tracks which accessory tab is open and which
 * interaction ids were already seen, and both reset when chatId changes. The tab area and toolbar
 * share a smaller inherited text style made by rememberToolbarTextStyle and provided through
 * ToolbarTextStyle.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionUiState
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.component.background.BackgroundTasksTab
import com.welterex.neo.frontend.chat.presentation.component.interaction.InteractionTab
import com.welterex.neo.frontend.chat.presentation.component.queue.QueueTab
import com.welterex.neo.frontend.chat.presentation.state.BackendBarUiState
import com.welterex.neo.frontend.chat.presentation.state.BackgroundItemUiState
import com.welterex.neo.frontend.chat.presentation.state.BackgroundTasksUiState
import com.welterex.neo.frontend.chat.presentation.state.EditingMessageUiState
import com.welterex.neo.frontend.chat.presentation.state.ElicitationRequestUiState
import com.welterex.neo.frontend.chat.presentation.state.PermissionRequestUiState
import com.welterex.neo.frontend.chat.presentation.state.PromptCompletionUiState
import com.welterex.neo.frontend.chat.presentation.state.QueueUiState
import com.welterex.neo.frontend.chat.presentation.theme.PromptDefaults
import com.welterex.neo.frontend.chat.presentation.theme.ToolWindowDefaults
import com.welterex.neo.ui.foundation.button.StopButton
import com.welterex.neo.ui.foundation.disclosure.Accordion
import com.welterex.neo.ui.foundation.prompt.PromptSegment
import com.welterex.neo.ui.foundation.prompt.PromptSegmentChain
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Chat prompt: accessory tabs on top, the bordered input shell, and the toolbar. */
@Composable
fun ChatPrompt(
    controller: PromptController,
    backends: BackendBarUiState,
    diffSessionState: DiffSessionUiState,
    onAction: (ChatAction) -> Unit,
    modifier: Modifier = Modifier,
    pendingPermissions: ImmutableList<PermissionRequestUiState> = persistentListOf(),
    pendingElicitations: ImmutableList<ElicitationRequestUiState> = persistentListOf(),
    elicitationPosition: Int = 0,
    elicitationsSubmittable: Boolean = false,
    onQuestionTextChange: (String) -> Unit = {},
    queueState: QueueUiState = QueueUiState.empty,
    editing: EditingMessageUiState? = null,
    chatId: String? = null,
    backgroundTasks: BackgroundTasksUiState = BackgroundTasksUiState(),
    onOpenBackgroundItem: (BackgroundItemUiState) -> Unit = {},
    notice: @Composable () -> Unit = {},
    promptSegments: @Composable () -> List<PromptSegment> = { emptyList() },
    toolbarEnd: @Composable () -> Unit = {},
    footer: @Composable () -> Unit = {},
    changesActions: @Composable ChangesTabScope.() -> Unit = {},
    changedFileActions: @Composable ChangedFileScope.() -> Unit = {}) {
    // Snapshot of the controller's state, read later for the phase and the cancelling flag that
    // choose the control beside the input.
    val state = controller.state
    val colors = JewelTheme.globalColors
    // A highlighted controller swaps the shell border to the focused outline colour; otherwise the
    // normal border colour is used.
    val outline =
        if (controller.highlighted) colors.outlines.focused else colors.borders.normal
    val shape = ToolWindowDefaults.PromptShape
    // Computed once and applied to both the tab area and the toolbar, so the two always use the
    // same reduced size.
    val toolbarTextStyle = rememberToolbarTextStyle()
    // Null means no tab is open. Keying remember on chatId gives each chat a fresh state that
    // starts collapsed.
    val expandedTab = remember(chatId) { mutableStateOf<PromptTabKey?>(null) }
    // Each accessory tab is offered only while its source list is non-empty; the background tab
    // counts only running tasks.
    val changesShown = diffSessionState.files.isNotEmpty()
    val queueShown = queueState.items.isNotEmpty()
    val interactionsShown = pendingPermissions.isNotEmpty() || pendingElicitations.isNotEmpty()
    val backgroundShown = backgroundTasks.running.isNotEmpty()
    // Ids are prefixed by kind so a permission and an elicitation with the same raw id stay
    // distinct: toolCallId "7" becomes "permission/7" and requestId "7" becomes "elicitation/7".
    // The set is rebuilt only when either input list changes.
    val pendingInteractionIds = remember(pendingPermissions, pendingElicitations) {
        pendingPermissions.map { "permission/${it.toolCallId}" }.toSet() +
            pendingElicitations.map { "elicitation/${it.requestId}" }
    }
    // Ids seen on the previous run of the effect below; reset per chat, so pending interactions in
    // a newly opened chat count as unseen.
    val seenInteractionIds = remember(chatId) { mutableStateOf(emptySet<String>()) }
    // Expand the interactions tab whenever a not-yet-seen interaction arrives.
    LaunchedEffect(chatId, pendingInteractionIds) {
        // Opens the tab only if some pending id was not seen last time. With seen {permission/1}
        // and pending {permission/1, elicitation/2}, it opens. If pending only shrinks or is
        // empty, containsAll holds, and a tab the user collapsed stays collapsed.
        if (!seenInteractionIds.value.containsAll(pendingInteractionIds)) {
            expandedTab.value = PromptTabKey.Interactions
        }
        // Replaced rather than merged, so an id that leaves the pending set and later returns
        // counts as new again.
        seenInteractionIds.value = pendingInteractionIds
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The edit row and accordion render under the smaller toolbar text style.
        ToolbarTextStyle(toolbarTextStyle) {
            // Editing row above the accessory tabs, hidden while the edit is committing.
            if (editing != null && !editing.committing) {
                // Cancelling the edit only dispatches CancelEditMessage; the row disappears once
                // the caller passes a null editing state.
                EditTab(
                    previewText =
                        editing.previewText,
                    onCancel = { onAction(ChatAction.CancelEditMessage) },
                    modifier =
                        Modifier
                            .padding(horizontal = ToolWindowDefaults.PromptPadding),
                )
            }

            // The accordion is fully controlled: its open key comes from expandedTab, and every
            // toggle writes the new key back there.
            Accordion(
                expandedTab.value,
                { expandedTab.value = it },
                Modifier
                    .padding(horizontal = ToolWindowDefaults.PromptPadding),
            ) {
                // After a bulk accept or revert, the open key is passed through collapsedIfOwnedBy
                // with the Changes key, right after the action is dispatched.
                tab(PromptTabKey.Changes, changesShown) { itemExpanded, onToggle ->
                    ChangesTab(
                        state = diffSessionState,
                        expanded = itemExpanded,
                        onToggle = onToggle,
                        onOpenFile = { path ->
                            onAction(ChatAction.OpenChangedFile(path))
                        },
                        onShowDiff = { file ->
                            onAction(ChatAction.ShowChangedFileDiff(file))
                        },
                        onAcceptAll = {
                            onAction(ChatAction.AcceptAllChanges)
                            expandedTab.value = expandedTab.value.collapsedIfOwnedBy(PromptTabKey.Changes)
                        },
                        onRevertAll = {
                            onAction(ChatAction.RevertAllChanges)
                            expandedTab.value = expandedTab.value.collapsedIfOwnedBy(PromptTabKey.Changes)
                        },
                        actions = changesActions,
                        fileActions = changedFileActions,
                    )
                }
                // onAction::invoke forwards per-item queue actions unchanged. Clearing all uses
                // the same dispatch-then-collapsedIfOwnedBy pattern with the Queue key.
                tab(PromptTabKey.Queue, queueShown) { itemExpanded, onToggle ->
                    QueueTab(
                        state = queueState,
                        expanded = itemExpanded,
                        onToggle = onToggle,
                        onRemove = { id -> onAction(ChatAction.RemoveQueuedMessage(id)) },
                        onClear = {
                            onAction(ChatAction.ClearQueue)
                            expandedTab.value = expandedTab.value.collapsedIfOwnedBy(PromptTabKey.Queue)
                        },
                    )
                }
                // Wrapping InteractionTab in key(chatId) discards anything it remembers when the
                // chat changes, so answers in progress cannot carry over to another chat.
                tab(PromptTabKey.Interactions, interactionsShown) { itemExpanded, onToggle ->
                    key(chatId) {
                        InteractionTab(
                            permissions = pendingPermissions,
                            elicitations = pendingElicitations,
                            elicitationPosition = elicitationPosition,
                            elicitationsSubmittable = elicitationsSubmittable,
                            expanded = itemExpanded,
                            onToggle = onToggle,
                            onAction = onAction,
                            onQuestionTextChange = onQuestionTextChange,
                            onNavigate = { target ->
                                onAction(ChatAction.OpenToolPath(target))
                            },
                        )
                    }
                }
                // Background items open through the caller's callback rather than a ChatAction;
                // other tab actions still go to onAction.
                tab(PromptTabKey.BackgroundTasks, backgroundShown) { itemExpanded, onToggle ->
                    BackgroundTasksTab(
                        state = backgroundTasks,
                        expanded = itemExpanded,
                        onToggle = onToggle,
                        onOpen = onOpenBackgroundItem,
                        onAction = onAction,
                    )
                }
            }
        }

        // Notice sits directly above the input shell.
        notice()

        // Background and border share one shape, and padding comes last in the chain, so the
        // content sits inside the drawn border.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(colors.toolwindowBackground, shape)
                    .border(ToolWindowDefaults.PromptBorderWidth, outline, shape)
                    .padding(ToolWindowDefaults.PromptPadding),
        ) {
            // Command and mention suggestions share controller.selectedIndex, and picking a row
            // calls the matching complete method on the controller. A null completion renders
            // nothing above the field.
            when (val completion = controller.completion) {
                is PromptCompletionUiState.Commands ->
                    SlashCommandSuggestions(
                        slashCommands = completion.commands,
                        selectedIndex = controller.selectedIndex,
                        onSelect = controller::completeCommand,
                    )

                is PromptCompletionUiState.Mentions ->
                    FileMentionSuggestions(
                        suggestions = completion.suggestions.rows,
                        selectedIndex = controller.selectedIndex,
                        onSelect = controller::completeMention,
                        notice = completion.suggestions.notice,
                    )

                null -> Unit
            }

            // The text field box takes all leftover width through weight(1f). The control slot
            // keeps its own size at the row's end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    PromptTextField(controller = controller)
                }
                // Which button appears is derived from the phase, whether the prompt is blank,
                // cancelling and editing. Whether Send or Add to queue is enabled depends only on
                // canSend.
                PromptControlSlot(
                    control =
                        resolvePromptControl(
                            phase = state.phase,
                            draftIsBlank = controller.promptText.isBlank(),
                            isCancelling = state.isCancelling,
                            isEditingMessage = controller.isEditingMessage,
                        ),
                    canSend = controller.canSend,
                    onSend = controller::send,
                    onCancel = { onAction(ChatAction.Cancel) },
                    onContinueQueue = { onAction(ChatAction.ContinueQueue) },
                )
            }

            ToolbarTextStyle(toolbarTextStyle) {
                PromptToolbar(
                    controller = controller,
                    backends = backends,
                    onAction = onAction,
                    segments = promptSegments,
                    end = toolbarEnd,
                )
            }
        }

        footer()
    }
}

/** The control slot beside the input: send, add to queue, stop, continue or cancelling. */
@Composable
private fun PromptControlSlot(
    control: PromptControl,
    canSend: Boolean,
    onSend: () -> Unit,
    onCancel: () -> Unit,
    onContinueQueue: () -> Unit,
) {
    // Exactly one of the five controls is drawn, chosen by an exhaustive when over PromptControl.
    when (control) {
        // Send and AddToQueue use the same icon and the same onSend handler and differ only in
        // tooltip and test tag. Whether text is sent or queued is therefore decided outside this
        // function.
        PromptControl.Send ->
            IconActionButton(
                key = AllIconsKeys.Actions.Execute,
                contentDescription = null,
                onClick = onSend,
                modifier = Modifier.testTag("chat-prompt-send"),
                enabled = canSend,
                colorFilter = ColorFilter.tint(PromptDefaults.SendIconForeground),
                tooltip = { Text("Send") },
            )

        PromptControl.AddToQueue ->
            IconActionButton(
                key = AllIconsKeys.Actions.Execute,
                contentDescription = null,
                onClick = onSend,
                modifier = Modifier.testTag("chat-prompt-add-to-queue"),
                enabled = canSend,
                colorFilter = ColorFilter.tint(PromptDefaults.SendIconForeground),
                tooltip = { Text("Add to queue") },
            )

        // Stop routes to onCancel, which ChatPrompt maps to ChatAction.Cancel.
        PromptControl.Stop ->
            StopButton(onClick = onCancel, modifier = Modifier.testTag("chat-prompt-stop"))

        // Continue is always enabled, because it appears only when resolvePromptControl picks it.
        PromptControl.Continue ->
            IconActionButton(
                key = AllIconsKeys.Actions.Refresh,
                contentDescription = null,
                onClick = onContinueQueue,
                modifier = Modifier.testTag("chat-prompt-continue"),
                enabled = true,
                tooltip = { Text("Continue queue") },
            )

        // While cancelling, a disabled stop button with a no-op handler keeps the slot's look but
        // cannot issue a second cancel.
        PromptControl.Cancelling ->
            StopButton(onClick = {}, modifier = Modifier.testTag("chat-prompt-cancelling"), enabled = false)
    }
}

/**
 * Lays out the toolbar row: the add menu, the segment chain, then the caller's end content.
 */
@Composable
private fun PromptToolbar(
    controller: PromptController,
    backends: BackendBarUiState,
    onAction: (ChatAction) -> Unit,
    segments: @Composable () -> List<PromptSegment>,
    end: @Composable () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = ToolWindowDefaults.ToolbarSpacing),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Adding context or a file goes straight to the controller; other menu choices are
        // dispatched through onAction.
        PromptAddMenu(
            onAddContext = { controller.addContext() },
            onAddFile = { controller.addFile() },
            onAction = onAction,
        )

        // Segment chain, with the selected backend's segment marked active.
        val segmentList = segments().toPersistentList()
        // With weight(1f, fill = false), the chain may shrink to the width left beside the end
        // content but never stretches past its own size. zIndex(1f) draws it above its siblings
        // where they overlap.
        Row(
            modifier = Modifier.weight(1f, fill = false).zIndex(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Dividers use the current content colour at 30% alpha. The segment whose id equals
            // the selected backend id is marked active.
            PromptSegmentChain(
                links = segmentList,
                dividerColor =
                    LocalContentColor.current.copy(
                        alpha = 0.3f,
                    ),
                spacing = ToolWindowDefaults.ToolbarSpacing,
                generation = backends.selectedId,
                leadingSpacing = ToolWindowDefaults.ToolbarSpacing,
            )
        }
        // Trailing caller content, placed right after the chain rather than pinned to the far
        // edge.
        end()
    }
}

/** Inherited text style with the font size reduced by the toolbar delta (at least 1sp), when specified. */
@Composable
fun rememberToolbarTextStyle(): TextStyle {
    // The inherited style at this point in the composition, which the result is derived from.
    val parent = LocalTextStyle.current
    // Recomputed only when the inherited style changes, so the copy is not rebuilt on every
    // recomposition.
    return remember(parent) {
        // An unspecified font size has no numeric value to subtract from, so the parent style is
        // returned unchanged.
        if (parent.fontSize.isSpecified) {
            // Only the numeric values are used. A 13sp parent with a delta of 2 gives 11sp, while
            // a 1.5sp parent with the same delta gives -0.5, which is clamped to 1sp.
            parent.copy(
                fontSize =
                    (parent.fontSize.value - ToolWindowDefaults.ToolbarFontSizeDelta.value)
                        .coerceAtLeast(1f)
                        .sp,
            )
        } else {
            parent
        }
    }
}

@Composable
fun ToolbarTextStyle(
    style: TextStyle,
    content: @Composable () -> Unit,
) {
    // Every Text inside content that reads LocalTextStyle picks up this style, until a nested
    // provider overrides it.
    CompositionLocalProvider(LocalTextStyle provides style) {
        content()
    }
}
