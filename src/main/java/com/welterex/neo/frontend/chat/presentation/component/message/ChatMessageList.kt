/*
 * Renders a chat transcript as a lazy column of keyed rows, with a sticky header that pins the
 * user message currently scrolled past, a bottom fade, a scrollbar and an optional turn-status
 * item at the end. ChatMessageList owns one LazyListState and passes it to FollowNewestMessages,
 * the sticky-candidate derivation, reveal-request scrolling, the header's scroll-to action and the
 * scrollbar, so all of them act on the same scroll position. ChatRow picks the composable for each
 * row subtype and turns its callbacks into ChatAction values sent through onAction. ChatEdgeFade
 * draws a gradient edge, and passThroughScroll lets an overlay forward vertical drags to the list.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp

import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.component.message.markdown.ProvideChatMarkdown
import com.welterex.neo.frontend.chat.presentation.component.message.scroll.ChatScrollbar
import com.welterex.neo.frontend.chat.presentation.component.message.sticky.StickyUserMessageHeader
import com.welterex.neo.frontend.chat.presentation.component.message.sticky.stickyUserMessageCandidate
import com.welterex.neo.frontend.chat.presentation.component.tool.SubagentCard
import com.welterex.neo.frontend.chat.presentation.component.tool.ToolDetailsScope
import com.welterex.neo.frontend.chat.presentation.component.tool.ToolDiffScope
import com.welterex.neo.frontend.chat.presentation.component.tool.ToolGroup
import com.welterex.neo.frontend.chat.presentation.component.tool.WorkflowRunCard
import com.welterex.neo.frontend.chat.presentation.state.ChatContentUiState
import com.welterex.neo.frontend.chat.presentation.state.ChatRowUiState
import com.welterex.neo.frontend.chat.presentation.theme.ChatSpacing
import com.welterex.neo.frontend.chat.presentation.theme.StickyUserMessageDefaults
import com.welterex.neo.frontend.chat.presentation.theme.chatContentWidth
import com.welterex.neo.ui.foundation.motion.MotionEdge
import com.welterex.neo.ui.foundation.motion.MotionTransitions

import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.theme.scrollbarStyle

/**
 * Tag on the LazyColumn so tests can find the scrolling list.
 */
internal const val CHAT_MESSAGE_LIST_TEST_TAG: String = "chatMessageList"

// Keyed on the chat, so a chat shown in place of another starts with fresh list and row state.
@Composable
fun ChatMessageList(
    activeChatId: String?,
    content: ChatContentUiState,
    onAction: (ChatAction) -> Unit,
    modifier: Modifier = Modifier,
    onOpenRun: (String) -> Unit = {},
    toolDetails: (@Composable ToolDetailsScope.() -> Unit)? = null,
    turnUsage: (@Composable TurnUsageScope.() -> Unit)? = null,
    toolDiffActions: (@Composable ToolDiffScope.() -> Unit)? = null,
    revealRequest: CardRevealRequest? = null,
    contentMaxWidth: Dp = Dp.Infinity,
) = key(activeChatId) {
    // Remembered across recompositions; every scroll consumer below reads and drives this single
    // state.
    val listState = rememberLazyListState()
    val scrollScope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Pixel height of the sticky tab plus its gap, rounded because animateScrollToItem takes an
    // Int offset. It is passed negated, so a scrolled-to row lands this many pixels below the
    // viewport top instead of under the header.
    val stickyClearance = with(density) {
        (StickyUserMessageDefaults.TabHeight + StickyUserMessageDefaults.ScrollToMessageGap).roundToPx()
    }
    // The reveal effect and the header's onScrollTo lambda outlive a single composition, so they
    // read rows through this holder. That way they get the newest list without the effect
    // restarting on every rows change.
    val currentRows by rememberUpdatedState(content.rows)

    val rows = content.rows
    // Re-derived as the list scrolls (not just when `rows` change), so scrolling reveals and
    // clears it. `stickyUserMessageCandidate` is null when none is pinned; we keep the last one visible
    // so the header collapses smoothly instead of vanishing in the same frame.
    val stickyCandidate by remember(rows) {
        derivedStateOf { stickyUserMessageCandidate(content.rows, listState) }
    }
    // Holds the last non-null candidate. Its first value is whatever the candidate was at first
    // composition, which may be null.
    var stickyMessage by remember { mutableStateOf(stickyCandidate) }
    // Only non-null candidates are copied, so stickyMessage is never cleared. SideEffect runs the
    // write after the composition is applied, not during it.
    if (stickyCandidate != null) {
        SideEffect { stickyMessage = stickyCandidate }
    }
    val editEnabled = content.editAvailable

    // Takes the same listState as the rest of this composable.
    FollowNewestMessages(listState)

    // Restarts only when revealRequest changes. A null request, a null target or a row key not in
    // the current rows does nothing. For example, with row keys [a, b, c] and target b, index 1 is
    // scrolled to and placed stickyClearance pixels below the top.
    LaunchedEffect(revealRequest) {
        val request = revealRequest ?: return@LaunchedEffect
        val target = request.target ?: return@LaunchedEffect
        val targetIndex = currentRows.indexOfFirst { it.key == target.rowKey }
        if (targetIndex >= 0) {
            listState.animateScrollToItem(targetIndex, scrollOffset = -stickyClearance)
        }
    }
    // Every markdown interaction inside the list is mapped to the matching ChatAction and sent to
    // onAction.
    ProvideChatMarkdown(
        onOpenLink = { onAction(ChatAction.OpenLink(it)) },
        onCopyCode = { onAction(ChatAction.CopyCode(it)) },
        onCopyLink = { onAction(ChatAction.CopyLink(it)) },
        onOpenMention = { onAction(ChatAction.OpenMention(it)) },
        onAskAboutSelection = { onAction(ChatAction.AskAboutSelection(it)) },
    ) {
        // The expanded track thickness is reserved as end padding on the list and the header, so
        // neither is drawn beneath the scrollbar.
        val scrollbarWidth = JewelTheme.scrollbarStyle.scrollbarVisibility.trackThicknessExpanded
        Box(modifier = modifier) {
            LazyColumn(
                modifier = Modifier.testTag(CHAT_MESSAGE_LIST_TEST_TAG),
                state = listState,
                contentPadding = PaddingValues(
                    top = ChatSpacing.ListVerticalPadding,
                    end = scrollbarWidth,
                    bottom = ChatSpacing.ListVerticalPadding,
                ),
                verticalArrangement = Arrangement.spacedBy(ChatSpacing.ChatRow),
            ) {
                // Rows are keyed by ChatRowUiState.key, so keys must be unique within rows, and
                // none may equal "turn-status". LazyColumn rejects duplicate keys, and the keys
                // keep item state and scroll position attached to the right row when the list
                // changes.
                items(
                    items = content.rows,
                    key = { it.key },
                ) { row ->
                    Box(modifier = Modifier.chatContentWidth(contentMaxWidth)) {
                        ChatRow(
                            row = row,
                            onCopyTurn = { onAction(ChatAction.CopyTurn(row.key)) },
                            editAvailable = editEnabled,
                            onAction = onAction,
                            onOpenRun = onOpenRun,
                            toolDetails = toolDetails,
                            turnUsage = turnUsage,
                            toolDiffActions = toolDiffActions,
                            revealRequest = revealRequest,
                        )
                    }
                }
                // The status item is appended after all rows only when turnStatus is non-null.
                // ChatScrollbar is told about it separately through hasTurnStatus.
                content.turnStatus?.let { status ->
                    item(key = "turn-status") {
                        Box(modifier = Modifier.chatContentWidth(contentMaxWidth)) {
                            // Inside the shared width constraint, the status is further capped at
                            // ChatSpacing.contentMaxWidth.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .widthIn(max = ChatSpacing.ContentMaxWidth),
                            ) {
                                TurnStatus(status = status, onAction = onAction)
                            }
                        }
                    }
                }
            }

            // The sticky header is not shown at all while a message is being edited.
            if (content.editing == null) {
                // Visibility follows the live candidate, but the body shows the retained
                // stickyMessage. When the candidate becomes null, the exit slide still has a
                // message to draw.
                stickyMessage?.let { message ->
                    AnimatedVisibility(
                        visible = stickyCandidate != null,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(end = scrollbarWidth),
                        enter = MotionTransitions.slideIn(MotionEdge.Top),
                        exit = MotionTransitions.slideOut(MotionEdge.Top),
                    ) {
                        Box(modifier = Modifier.chatContentWidth(contentMaxWidth)) {
                            // When the pinned message changes to a different one, the old header
                            // slides out and the new one slides in from the top edge.
                            AnimatedContent(
                                targetState = message,
                                transitionSpec = {
                                    MotionTransitions.slideIn(MotionEdge.Top) togetherWith
                                        MotionTransitions.slideOut(MotionEdge.Top)
                                },
                            ) { shownMessage ->
                                StickyUserMessageHeader(
                                    message = shownMessage,
                                    onCopyMessage = { onAction(ChatAction.CopyMessage(shownMessage.text)) },
                                    onScrollToMessage = {
                                        val targetIndex = currentRows.indexOfFirst { candidate ->
                                            candidate.key == shownMessage.key
                                        }
                                        if (targetIndex >= 0) {
                                            // onScrollTo is a click callback that runs outside
                                            // composition, so the scroll is launched in the
                                            // remembered scope. The index is looked up in
                                            // currentRows at click time, and an unknown key is
                                            // ignored.
                                            scrollScope.launch {
                                                listState.animateScrollToItem(
                                                    targetIndex,
                                                    scrollOffset = -stickyClearance,
                                                )
                                            }
                                        }
                                    },
                                    onEdit = if (editEnabled) {
                                        { onAction(ChatAction.EditMessage(shownMessage.key)) }
                                    } else {
                                        // A null onEdit tells the header that editing is
                                        // unavailable.
                                        null
                                    },
                                    conversationScroll = listState,
                                )
                            }
                        }
                    }
                }
            }

            // Reading canScrollForward here recomposes the Box as scrolling starts or stops
            // reaching the end. The bottom fade shows only while content remains below.
            if (listState.canScrollForward) {
                ChatEdgeFade(
                    top = false,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
            // Aligned top-end over the padding reserved by scrollbarWidth. It receives rows and
            // hasTurnStatus so it can reflect the same item set as the list.
            ChatScrollbar(
                listState = listState,
                rows = content.rows,
                hasTurnStatus = content.turnStatus != null,
                modifier = Modifier.align(Alignment.TopEnd),
            )
        }
    }
}

/**
 * Draws a full-width strip of FadeHeight that blends the tool window background into transparency.
 * With top true the strip is opaque at its top edge and clear at its bottom; with top false the
 * gradient is reversed.
 */
@Composable
fun ChatEdgeFade(
    top: Boolean,
    modifier: Modifier = Modifier,
) {
    val background = JewelTheme.globalColors.toolwindowBackground
    // Same color with zero alpha, so the gradient fades only in opacity and keeps its hue.
    val transparentBackground = background.copy(alpha = 0f)
    val brush = if (top) {
        Brush.verticalGradient(0f to background, 1f to transparentBackground)
    } else {
        Brush.verticalGradient(0f to transparentBackground, 1f to background)
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(StickyUserMessageDefaults.FadeHeight)
            .background(brush),
    )
}

/**
 * Makes the modified element consume vertical drags and wheel input and apply them to listState,
 * so an overlay such as a header can scroll the list under it. The reverse direction is computed
 * with reverseScrolling false for the current layout direction.
 */
@Composable
internal fun Modifier.passThroughScroll(listState: LazyListState): Modifier {
    val direction = LocalLayoutDirection.current
    return scrollable(
        state = listState,
        orientation = Orientation.Vertical,
        reverseDirection = ScrollableDefaults.reverseDirection(
            layoutDirection = direction,
            orientation = Orientation.Vertical,
            reverseScrolling = false,
        ),
    )
}

/**
 * Stateless dispatcher: it takes one row and chooses its composable. It adds no layout of its own,
 * and the width constraint comes from the caller.
 */
@Composable
private fun ChatRow(
    row: ChatRowUiState,
    onCopyTurn: () -> Unit,
    editAvailable: Boolean,
    onAction: (ChatAction) -> Unit,
    onOpenRun: (String) -> Unit,
    toolDetails: (@Composable ToolDetailsScope.() -> Unit)?,
    turnUsage: (@Composable TurnUsageScope.() -> Unit)?,
    toolDiffActions: (@Composable ToolDiffScope.() -> Unit)?,
    revealRequest: CardRevealRequest?,
) {
    // The when is exhaustive over ChatRowUiState. A ToolGroup receives revealRequest only when the
    // request's target rowKey equals its own key, so other groups get null. Subagent and workflow
    // cards open by runId. A workflow run's stop action is forwarded only when run.stop is
    // non-null.
    when (row) {
        is ChatRowUiState.UserMessage -> UserMessage(
            row = row,
            onCopyMessage = { onAction(ChatAction.CopyMessage(row.text)) },
            onCopyTurn = onCopyTurn,
            onEdit = if (editAvailable) {
                { onAction(ChatAction.EditMessage(row.key)) }
            } else {
                // Null means the user message shows no edit action.
                null
            },
            turnUsage = turnUsage,
        )
        is ChatRowUiState.AssistantMessage -> AssistantMessage(
            row = row,
            onCopyTurn = onCopyTurn,
            onAction = onAction,
            turnUsage = turnUsage,
        )
        is ChatRowUiState.ToolGroup -> ToolGroup(
            row = row,
            onCopyTurn = onCopyTurn,
            onAction = onAction,
            toolDetails = toolDetails,
            turnUsage = turnUsage,
            toolDiffActions = toolDiffActions,
            revealRequest = revealRequest?.takeIf { it.target?.rowKey == row.key },
        )
        is ChatRowUiState.SubagentRun -> SubagentCard(
            run = row.run,
            onOpen = { onOpenRun(row.run.runId) },
            onCancel = { onAction(ChatAction.CancelSubagent(row.run.runId)) },
        )
        is ChatRowUiState.WorkflowRun -> WorkflowRunCard(
            run = row.run,
            onOpen = { onOpenRun(row.run.runId) },
            onStop = { row.run.stop?.let(onAction) },
        )
        is ChatRowUiState.ToolImages -> ToolImages(
            row = row,
            onCopyTurn = onCopyTurn,
            onAction = onAction,
            turnUsage = turnUsage,
        )
    }
}
