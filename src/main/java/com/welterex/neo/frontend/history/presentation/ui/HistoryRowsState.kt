package com.welterex.neo.frontend.history.presentation.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welterex.neo.frontend.history.presentation.action.HistoryAction
import com.welterex.neo.frontend.history.presentation.component.HistoryChatCard
import com.welterex.neo.frontend.history.presentation.component.HistoryGroupEditPort
import com.welterex.neo.frontend.history.presentation.component.HistoryGroupEditState
import com.welterex.neo.frontend.history.presentation.component.HistoryGroupPill
import com.welterex.neo.frontend.history.presentation.component.HistoryRowDecoration
import com.welterex.neo.frontend.history.presentation.component.InlineHistoryRowAction
import com.welterex.neo.frontend.history.presentation.component.rowKey
import com.welterex.neo.frontend.history.presentation.state.ChatHistoryGroupUiState
import com.welterex.neo.frontend.history.presentation.theme.HistoryScreenDefaults

/** State and callbacks for rendering history rows. */
internal class HistoryRowsState(
    val query: String,
    val onAction: (HistoryAction) -> Unit,
    val inlineAction: InlineHistoryRowAction?,
    val onInlineActionChange: (InlineHistoryRowAction?) -> Unit,
    val groupEdit: HistoryGroupEditPort?,
    val animateRows: Boolean,
    val decoration: HistoryRowDecoration,
)

/**
 * Combined with the group's cwd to key the pill item, so two groups with the same cwd would
 * produce duplicate lazy-list keys.
 */
private const val GROUP_PILL_KEY = "history-group"

/**
 * Emits one lazy item per chat, keyed by chat.key. A collapsed group keeps its items in the list
 * and only hides their content, so expanding and collapsing can animate.
 */
internal fun LazyListScope.historyGroupChats(
    group: ChatHistoryGroupUiState,
    rows: HistoryRowsState,
    indent: Dp = 0.dp
) = items(
    group.chats,
    key = { chat -> chat.key }
) { chat ->
    GroupMember(
        expanded = !group.collapsed,
        modifier = with(rows.decoration) { historyItemAnimation(rows.animateRows).decorateChat(group, chat) }
    ) {
        // Only the card whose key matches the open inline action receives it. Every card is
        // edit-locked while any action is open, so with an action open on chat A, card B gets null
        // but is still locked.
        HistoryChatCard(
            chat = chat,
            query = rows.query,
            onAction = rows.onAction,
            inlineAction = rows.inlineAction?.takeIf { action -> action.key == chat.key },
            onInlineActionChange = rows.onInlineActionChange,
            modal = rows.inlineAction != null,
            modifier = Modifier.padding(
                start = indent,
                top = HistoryScreenDefaults.SectionSpacing
            )
        )
    }
}

/**
 * The pill must be emitted before the chats so it sits above them, and the chats are indented by
 * groupChatIndent.
 */
internal fun LazyListScope.historyGroup(
    group: ChatHistoryGroupUiState,
    rows: HistoryRowsState
) {
    item(key = "$GROUP_PILL_KEY:${group.cwd}") {
        // editState is built only while a group edit is active. The inline action is matched
        // against the group's row key rather than a chat key.
        HistoryGroupPill(
            group = group,
            query = rows.query,
            onAction = rows.onAction,
            modifier = with(rows.decoration) {
                historyItemAnimation(rows.animateRows).decorateGroup(group)
            }.padding(top = HistoryScreenDefaults.SectionSpacing),
            edit = rows.groupEdit?.let { state ->
                HistoryGroupEditState(
                    port = state,
                    action = rows.inlineAction
                        ?.takeIf { action -> action.key == group.rowKey },
                    onActionChange = rows.onInlineActionChange,
                    modal = rows.inlineAction != null
                )
            }
        )
    }
    // Reuses the chat emitter, so grouped chats share keys and gating with ungrouped ones.
    historyGroupChats(
        group = group,
        rows = rows,
        indent = HistoryScreenDefaults.GroupChatIndent
    )
}

/**
 * Shows its content only while expanded, growing and fading in, and shrinks and fades out when
 * hidden.
 */
@Composable
private fun GroupMember(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    AnimatedVisibility(
        visible = expanded,
        modifier = modifier,
        enter = expandVertically(animationSpec = HistoryScreenDefaults.GroupSizeSpec) +
            fadeIn(animationSpec = HistoryScreenDefaults.GroupFadeSpec),
        exit = shrinkVertically(animationSpec = HistoryScreenDefaults.GroupSizeSpec) +
            fadeOut(animationSpec = HistoryScreenDefaults.GroupFadeSpec)
    ) {
        content()
    }
}

/**
 * With animation off, fade-in and placement are disabled so rows appear and move instantly, while
 * removals still fade out.
 */
internal fun LazyItemScope.historyItemAnimation(animate: Boolean): Modifier = if (animate) {
    Modifier.animateItem(
        fadeInSpec = HistoryScreenDefaults.GroupFadeSpec,
        placementSpec = HistoryScreenDefaults.GroupPlacementSpec,
        fadeOutSpec = HistoryScreenDefaults.GroupFadeSpec
    )
} else {
    Modifier.animateItem(
        fadeInSpec = null,
        placementSpec = null,
        fadeOutSpec = HistoryScreenDefaults.GroupFadeSpec
    )
}
