/*
 * Shows the localized text for the "action.newChat" key as a plain label, with no click handling.
 */
package com.welterex.neo.frontend.history.presentation.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.history.presentation.action.HistoryAction
import com.welterex.neo.frontend.history.presentation.state.ChatHistoryGroupUiState
import com.welterex.neo.frontend.history.presentation.theme.HistoryScreenDefaults
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.tooltip.WithTooltip
import java.nio.file.Path
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.linkStyle

@Composable
fun NewChatLabel() {
    Text(stringResource("action.newChat"))
}

/**
 * The same key is resolved twice, once for the tooltip text and once for the button's content
 * description.
 */
private const val NEW_CHAT = "action.newChat"

/**
 * Collapsible workspace row. A group that can start chats shows a “new chat” action;
 * otherwise it offers deletion of the group.
 */
@Composable
fun HistoryGroupPill(
    group: ChatHistoryGroupUiState,
    query: String,
    onAction: (HistoryAction) -> Unit,
    modifier: Modifier = Modifier,
    edit: HistoryGroupEditState? = null,
) {
    // While the edit state is modal, row hover is reported as false and a row click closes the
    // edit instead of toggling the group.
    val modal = edit?.modal == true
    val inlineAction = edit?.action
    val hoverSource = remember { MutableInteractionSource() }
    val hovered = !modal && hoverSource.collectIsHoveredAsState().value
    // This hover source is separate from the row's and is handed to HistoryRowActions, so only
    // hovering the actions region reveals them.
    val actionHoverSource = remember { MutableInteractionSource() }
    val actionRegionHovered by actionHoverSource.collectIsHoveredAsState()
    // Editing needs both an edit state and a port that accepts this group; otherwise no edit
    // actions are drawn.
    val editsAllowed = edit != null && edit.port.accepts(group)
    val renaming = inlineAction is InlineHistoryRowAction.Rename
    // The text field state is keyed on the inline action, so each change of action, such as
    // entering Rename, rebuilds the field from the group's current name.
    val newName = remember(inlineAction) { TextFieldState(group.name) }

    fun dismissEdit() { edit?.onActionChange?.invoke(null) }
    // Clears the inline action first, then passes the typed text to the port.
    fun confirmRename() {
        dismissEdit()
        edit?.port?.rename(group, newName.text.toString())
    }

    val editActionsActive = editsAllowed && inlineAction != null
    // Edit actions stay visible while an inline action is pending, even after the pointer leaves
    // the actions region.
    val showActions = editsAllowed && (actionRegionHovered || editActionsActive)
    val accent = LocalContentColor.current
    val rowShape = HistoryScreenDefaults.RowShape

    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(top = HistoryScreenDefaults.PillTopSpacing)
                .height(HistoryScreenDefaults.PillHeight)
                .then(
                    when {
                        // A group that can start chats gets a faint 6% accent fill; any other
                        // group gets a 25% accent outline instead.
                        group.canStartChat -> Modifier.background(
                            accent.copy(alpha = HistoryScreenDefaults.PillFillAlpha),
                            rowShape,
                        )

                        else -> Modifier.border(
                            HistoryScreenDefaults.PillBorderWidth,
                            accent.copy(alpha = HistoryScreenDefaults.RemovedBorderAlpha),
                            rowShape,
                        )
                    }
                )
                .clip(rowShape)
                .hoverable(hoverSource)
                .clickable(interactionSource = hoverSource, indication = null) {
                    // The click shares the hover source, and indication is null, so no press
                    // ripple is drawn on the row.
                    if (modal) dismissEdit() else onAction(HistoryAction.ToggleGroup(group.cwd))
                }
                .testTag("history-group-pill")
                .padding(
                    start = HistoryScreenDefaults.PillPaddingStart,
                    end = HistoryScreenDefaults.PillPaddingEnd,
                ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HistoryScreenDefaults.PillSpacing),
    ) {
        Chevron(collapsed = group.collapsed)
        if (renaming) {
            HistoryChatRenameField(
                state = newName,
                onConfirm = ::confirmRename,
                onCancel = ::dismissEdit,
                modifier = Modifier.weight(1f),
            )
        } else {
            PillTitle(group, query, Modifier.weight(1f))
        }
        // The count and new-chat or delete controls are hidden whenever the edit actions show, so
        // the two sets never appear together.
        if (!showActions) {
            PillControls(group, onAction)
        }
        // editsAllowed already implies edit is non-null, but the explicit check lets the lambdas
        // below use edit without a null check.
        if (edit != null && editsAllowed) {
            HistoryRowActions(
                visible = hovered,
                action = inlineAction,
                actionsInteraction = actionHoverSource,
                handlers = HistoryRowActionHandlers(
                    onRequestDelete = { edit.onActionChange(InlineHistoryRowAction.Delete(group.rowKey)) },
                    onRequestRename = { edit.onActionChange(InlineHistoryRowAction.Rename(group.rowKey)) },
                    onConfirmDelete = {
                        edit.onActionChange(null)
                        edit.port.remove(group)
                    },
                    onConfirmRename = ::confirmRename,
                    onDismiss = ::dismissEdit,
                ),
            )
        }
    }
}

@Composable
private fun PillTitle(group: ChatHistoryGroupUiState, query: String, modifier: Modifier = Modifier) {
    val base = LocalTextStyle.current
    // This 45% alpha style is shared by the removed-group label and the detail text.
    val muted = base.copy(color = LocalContentColor.current.copy(alpha = HistoryScreenDefaults.MutedAlpha))
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(HistoryScreenDefaults.PillSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both titles use weight with fill false, so they take only the width they need and shrink
        // with an ellipsis when space runs short.
        if (group.canStartChat) {
            BasicText(
                highlighted(group.name, query),
                modifier = Modifier.weight(1f, fill = false),
                style = LocalTextStyle.current.copy(fontWeight = FontWeight.Bold),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        } else {
            // Group that can no longer start chats: muted, with the removed label.
            BasicText(
                highlighted(stringResource("history.group.removed", group.name), query),
                modifier = Modifier.weight(1f, fill = false),
                style = muted,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The detail text is shown only when it is neither null nor empty.
        group.detail?.takeIf { it.isNotEmpty() }?.let {
            BasicText(
                highlighted(it, query),
                modifier = Modifier.weight(1f, fill = false),
                style = muted,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

// Chat count, then either the “new chat” button or the group delete control.
@Composable
private fun PillControls(group: ChatHistoryGroupUiState, onAction: (HistoryAction) -> Unit) {
    // A zero count is not shown at all; a count of 3 is shown as "3" in the link color.
    if (group.chatCount > 0) {
        BasicText(
            group.chatCount.toString(),
            modifier = Modifier.padding(end = HistoryScreenDefaults.PillCountEndSpacing),
            style = LocalTextStyle.current.copy(color = JewelTheme.linkStyle.colors.content),
            maxLines = 1,
        )
    }
    if (group.canStartChat) {
        // The label is resolved here because the semantics block that uses it is not composable.
        val newChatLabel = stringResource(NEW_CHAT)
        WithTooltip(tooltip = { Text(stringResource(NEW_CHAT)) }) {
            HistoryActionButton(
                leadingIcon = AllIconsKeys.General.Add,
                onClick = { onAction(HistoryAction.NewChat(group.cwd)) },
                modifier =
                    Modifier
                        .semantics { contentDescription = newChatLabel }
                        .testTag("history-group-new-chat"),
            )
        }
    } else {
        // A group that cannot start chats gets a delete control keyed by its cwd instead of the
        // new-chat button.
        HistoryGroupDelete(group.cwd, onAction)
    }
}

// Rotating chevron showing whether the group is collapsed; clicks are handled by the row.
@Composable
private fun Chevron(
    collapsed: Boolean,
) {
    // Collapsed points the down chevron sideways at -90 degrees, and the rotation animates between
    // 0 and -90 with the group fade spec.
    val target = if (collapsed) HistoryScreenDefaults.ChevronCollapsedDegrees else 0f
    val rotation by
    animateFloatAsState(target, HistoryScreenDefaults.GroupFadeSpec)
    val description =
        stringResource(if (collapsed) "history.group.expand" else "history.group.collapse")
    Box(
        modifier =
            Modifier
                .size(HistoryScreenDefaults.ChevronSize)
                .semantics { contentDescription = description }
                .testTag("history-group-chevron"),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own because the surrounding Box already carries the
        // expand or collapse description.
        Icon(
            key = AllIconsKeys.General.ChevronDown,
            contentDescription = null,
            modifier = Modifier
                .size(HistoryScreenDefaults.ChevronSize)
                .rotate(rotation),
        )
    }
}

/**
 * This key identifies the group in InlineHistoryRowAction.Delete and Rename, so an inline action
 * can be tied to this row.
 */
val ChatHistoryGroupUiState.rowKey: String
    get() = historyGroupRowKey(cwd)

/**
 * For example, a cwd of /work/app gives the key "group:/work/app".
 */
fun historyGroupRowKey(cwd: Path): String = "group:$cwd"
