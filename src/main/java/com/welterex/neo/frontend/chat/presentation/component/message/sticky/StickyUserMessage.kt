/*
 * Pins a heading card above the conversation list for the latest user message that has scrolled
 * out of view above the viewport. stickyUserMessageCandidate picks that message by scanning rows
 * from the end and asking isAboveViewport about each one. StickyUserMessageHeader measures the
 * width left for one line of text and makes the card expandable only when the prompt overflows it.
 * StickyUserMessageContent stacks the tab row, an animated body and an overlaid actions strip. Two
 * pieces of state tie these together: the expanded flag, which lives in the header and is keyed to
 * the message, and the actions strip's measured width, which the content feeds back into the tab
 * row as end padding.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.sticky

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.welterex.neo.frontend.chat.presentation.component.message.passThroughScroll
import com.welterex.neo.frontend.chat.presentation.component.message.UserMessageBackground
import com.welterex.neo.frontend.chat.presentation.component.message.UserMessageMarkdown
import com.welterex.neo.frontend.chat.presentation.state.ChatRowUiState
import com.welterex.neo.frontend.chat.presentation.theme.StickyUserMessageDefaults
import com.welterex.neo.frontend.chat.presentation.theme.ToolWindowDefaults
import com.welterex.neo.plugin.engine.api.model.PromptSegment
import com.welterex.neo.ui.foundation.button.ActionButton
import com.welterex.neo.ui.foundation.button.CopyButton
import com.welterex.neo.ui.foundation.disclosure.DisclosurePanel
import com.welterex.neo.ui.foundation.disclosure.OpenEdge
import com.welterex.neo.ui.foundation.fade.panelEdgeFade
import com.welterex.neo.ui.foundation.gesture.onUnclaimedClick
import com.welterex.neo.ui.foundation.motion.MotionEdge
import com.welterex.neo.ui.foundation.motion.MotionPace
import com.welterex.neo.ui.foundation.motion.MotionTransitions
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.InlineIconButton
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Tag on the outer BoxWithConstraints that wraps the whole sticky header.
 */
const val STICKY_USER_MESSAGE_TEST_TAG = "stickyUserMessage"

/** A one-line pinned tab echoing the latest above-viewport user turn's opening words. */
const val STICKY_USER_MESSAGE_TAB_TEST_TAG = "stickyUserMessageTab"

/** The expanded full-message body revealed top-down when the tab is clicked. */
internal const val STICKY_USER_MESSAGE_BODY_TEST_TAG = "stickyUserMessageBody"

/** The jump-to-source action that scrolls back to the original prompt. */
const val STICKY_USER_MESSAGE_TO_MESSAGE_TEST_TAG = "stickyUserMessageToMessage"

/** The quick Copy action that copies the full prompt. */
const val STICKY_USER_MESSAGE_COPY_TEST_TAG = "stickyUserMessageCopy"

/**
 * The pinned heading for a user message scrolled above the viewport. It shows a one-line tab with
 * the prompt's beginning and trailing actions; when the text does not fit that line, a click on the
 * tab drops the full body top-down, capped in height and internally scrollable.
 */
@Composable
fun StickyUserMessageHeader(
    message: ChatRowUiState.UserMessage,
    onCopyMessage: () -> Unit,
    onScrollToMessage: () -> Unit,
    onEdit: (() -> Unit)?,
    conversationScroll: LazyListState,
    modifier: Modifier = Modifier,
) {
    // Keyed on message.key, so a newly pinned message always starts collapsed. The flag is
    // saveable, so it survives saved-state restoration for the same message.
    var expanded by rememberSaveable(message.key) { mutableStateOf(false) }

    // BoxWithConstraints exposes the incoming maxWidth and maxHeight, which both the height cap
    // and the one-line slot estimate below are derived from.
    BoxWithConstraints(modifier.testTag(STICKY_USER_MESSAGE_TEST_TAG).fillMaxWidth()) {
        // The expanded body may take up to 65% of the available height.
        val expandedBodyMaxHeight = maxHeight * StickyUserMessageDefaults.ExpandedHeightFraction
        // The result is the width the one-line text may use. For example, with maxWidth 400dp,
        // promptPadding 8dp, rowHorizontalPadding 12dp and actionsStripWidth 80dp, it is 400 − 16
        // − 12 − 80 = 292dp. This estimate uses the fixed actionsStripWidth default, not the strip
        // width measured at runtime.
        val collapsedTextSlotWidth = maxWidth -
            ToolWindowDefaults.PromptPadding * 2 -
            StickyUserMessageDefaults.RowHorizontalPadding -
            StickyUserMessageDefaults.ActionsStripWidth
        // The overflow check works in pixels, so the Dp width is rounded to whole pixels with the
        // current density.
        val collapsedTextSlotWidthPx = with(LocalDensity.current) { collapsedTextSlotWidth.roundToPx() }
        // Trimming first means leading or trailing whitespace and blank lines never count toward
        // overflow. The same trimmed string feeds both the check and the tab text.
        val text = message.text.trim().toString()
        // Only text that overflows the one-line slot beside the actions makes the tab expandable.
        val clipsInOneLine = rememberOverflowsSingleLine(text, collapsedTextSlotWidthPx)

        // The fade colour is the tool window background, so the card's top and bottom edges blend
        // into the surface around the panel.
        val sourceSurfaceColor = JewelTheme.globalColors.toolwindowBackground
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // Fade the panel's edges into the tool window background.
                .panelEdgeFade(
                    color = sourceSurfaceColor,
                    side = ToolWindowDefaults.PromptPadding,
                    bottom = StickyUserMessageDefaults.FadeHeight,
                ),
        ) {
            // Newlines become spaces so the single-line tab shows a run of words rather than
            // stopping at the first line break. expanded is ANDed with clipsInOneLine, so widening
            // the panel until the text fits shows the card collapsed without clearing the saved
            // flag; narrowing again reopens it. onToggle is null when the text fits, so neither
            // the tab nor the body gets a click handler.
            StickyUserMessageContent(
                head = text.replace('\n', ' '),
                full = message.segments.toImmutableList(),
                expanded = expanded && clipsInOneLine,
                onToggle = if (clipsInOneLine) { { expanded = !expanded } } else null,
                onCopyMessage = onCopyMessage,
                onScrollToMessage = onScrollToMessage,
                onEdit = onEdit,
                maxExpandedHeight = expandedBodyMaxHeight,
                conversationScroll = conversationScroll,
                // Inset the card off the panel's left/right edges.
                modifier = Modifier.padding(horizontal = ToolWindowDefaults.PromptPadding),
            )
            // Space between the card's bottom and the content below it.
            Spacer(Modifier.height(StickyUserMessageDefaults.FadeHeight))
        }
    }
}

/** The pinned card: a one-line tab strip over a top-down drop-down revealing the full body. */
@Composable
private fun StickyUserMessageContent(
    head: String,
    full: ImmutableList<PromptSegment>,
    expanded: Boolean,
    onToggle: (() -> Unit)?,
    onCopyMessage: () -> Unit,
    onScrollToMessage: () -> Unit,
    onEdit: (() -> Unit)?,
    maxExpandedHeight: Dp,
    conversationScroll: LazyListState,
    modifier: Modifier = Modifier,
) {
    // Theme colours read once and shared by the card, divider and backdrop.
    val colors = JewelTheme.globalColors
    // The user-message background is composited over the tool window background. The same colour
    // is reused as the actions strip's backing and the body's fade, so both match the card
    // exactly.
    val cardColor = UserMessageBackground.compositeOver(colors.toolwindowBackground)
    // The actions strip's measured width, reserved at the tab's end so the text does not run under it.
    var actionsWidthPx by remember { mutableIntStateOf(0) }
    // The card itself is a DisclosurePanel opening at its top edge, drawn over the tool window
    // backdrop with the sticky border width and corner radius.
    DisclosurePanel(
        openEdge = OpenEdge.Top,
        modifier = modifier.fillMaxWidth(),
        background = cardColor,
        backdrop = colors.toolwindowBackground,
        borderWidth = StickyUserMessageDefaults.BorderWidth,
        cornerRadius = StickyUserMessageDefaults.CornerRadius,
    ) {
        // A Box rather than a Row, so the actions strip overlays the tab at TopEnd. Its width is
        // then reserved through end padding instead of a layout slot.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // actionsWidthPx is 0 until onSizeChanged first reports the strip. So on the first
                // frame the text may extend under the actions; after the recomposition that
                // follows, it is padded clear.
                StickyUserMessageRow(
                    text = head,
                    textVisible = !expanded,
                    onToggle = onToggle,
                    endPadding = with(LocalDensity.current) { actionsWidthPx.toDp() },
                    modifier = Modifier.passThroughScroll(conversationScroll),
                )
                // Shown only while expanded; grows from the tab downward and collapses back up.
                AnimatedVisibility(
                    visible = expanded,
                    enter = MotionTransitions.expand(MotionEdge.Top, MotionPace.Natural),
                    exit = MotionTransitions.collapse(MotionEdge.Top, MotionPace.Natural),
                ) {
                    // Column holding the divider and the scrollable body that appear under the tab
                    // while expanded.
                    Column(
                        // Keeps the default pointer over the whole body, descendants included.
                        modifier =
                        Modifier
                            .fillMaxWidth()
                            .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
                    ) {
                        // A one-border-width line in the normal border colour separating the tab
                        // from the revealed body.
                        Box(
                            modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(StickyUserMessageDefaults.BorderWidth)
                                .background(colors.borders.normal),
                        )
                        // The body receives the same onToggle, so a click on the expanded text
                        // collapses the card again.
                        StickyUserMessageBody(
                            segments = full,
                            background = cardColor,
                            maxHeight = maxExpandedHeight,
                            onToggle = onToggle,
                        )
                    }
                }
            }

            // Captured in the collapsed composition only: the strip stays composed while expanded, but an
            // expanded layout must not change the width reserved on the tab's row.
            val onActionsSize =
                remember(expanded) {
                    { size:
                        IntSize,
                        ->
                        if (!expanded) {
                            // Only writes from the collapsed composition land. While labels slide
                            // open, the growing width is ignored and the tab keeps its collapsed
                            // padding. Once expanded is false again, each size change as the
                            // labels close is recorded, so the padding follows the strip back down
                            // to its icon-only width.
                            actionsWidthPx = size.width
                        }
                    }
                }
            // labeled follows expanded, so the text labels appear only on the expanded card.
            // Composed after the Column inside the Box, the strip draws on top of the tab text.
            StickyUserMessageActions(
                labeled = expanded,
                background = cardColor,
                onCopyMessage = onCopyMessage,
                onScrollToMessage = onScrollToMessage,
                onEdit = onEdit,
                modifier =
                Modifier
                    .align(Alignment.TopEnd)
                    .onSizeChanged(onActionsSize),
            )
        }
    }
}

/**
 * The tab strip: the prompt's first line, ellipsized, with its end padded clear of the actions strip
 * ([endPadding]). When [onToggle] is set, a click on the strip expands or collapses the body.
 */
@Composable
private fun StickyUserMessageRow(
    text: String,
    textVisible: Boolean,
    onToggle: (() -> Unit)?,
    endPadding: Dp,
    modifier: Modifier = Modifier,
) {
    // The click modifier is applied before height and padding, so the clickable area covers the
    // full tab height, including the start inset and the reserved end space.
    Row(
        modifier =
        modifier
            .fillMaxWidth()
            .testTag(STICKY_USER_MESSAGE_TAB_TEST_TAG)
            // Clicking the strip toggles the body; see toggleOnClick.
            .then(if (onToggle != null) Modifier.toggleOnClick(onToggle) else Modifier)
            .height(StickyUserMessageDefaults.TabHeight)
            // Leading inset at the start, room for the actions strip at the end.
            .padding(
                start = StickyUserMessageDefaults.RowHorizontalPadding,
                end = endPadding,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The one-line echo, faded out while expanded.
        AnimatedVisibility(
            visible = textVisible,
            enter = MotionTransitions.fadeIn(),
            exit = MotionTransitions.fadeOut(),
        ) {
            // BasicText does not read LocalContentColor itself, so the current content colour is
            // copied into the style explicitly. maxLines 1 with Ellipsis truncates long prompts at
            // the padded end.
            BasicText(
                text = text,
                style = LocalTextStyle.current.copy(color = LocalContentColor.current),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * The strip holds three actions in this order: jump to message, an optional Edit, then Copy. Each
 * shows only an icon until labeled turns true and its label slides open.
 */
@Composable
private fun StickyUserMessageActions(
    labeled: Boolean,
    background: Color,
    onCopyMessage: () -> Unit,
    onScrollToMessage: () -> Unit,
    onEdit: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The actions strip, pinned at the tab's end over an opaque card-coloured backing.
    Box(
        modifier =
        modifier
            .height(StickyUserMessageDefaults.TabHeight)
            .background(background)
            // The group's own padding is subtracted so the copy button keeps its fixed end inset.
            .padding(end = StickyUserMessageDefaults.CopyButtonEndInset - StickyUserMessageDefaults.ActionGroupPadding),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // A traversal group keeps the actions together in accessibility focus order.
        Row(
            modifier =
            Modifier
                .semantics(mergeDescendants = false) { isTraversalGroup = true }
                .padding(StickyUserMessageDefaults.ActionGroupPadding),
            horizontalArrangement = Arrangement.spacedBy(StickyUserMessageDefaults.ContentSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The jump action comes first and carries the test tag that tests use to find the
            // scroll-back control.
            StickyActionButton(
                iconKey = AllIconsKeys.General.Locate,
                label = stringResource("sticky.toMessage"),
                labeled = labeled,
                onClick = onScrollToMessage,
                modifier = Modifier.testTag(STICKY_USER_MESSAGE_TO_MESSAGE_TEST_TAG),
            )
            // Edit is omitted entirely when no handler is given. The strip is then narrower, and
            // the measured width reserved on the tab shrinks with it.
            if (onEdit != null) {
                StickyActionButton(
                    iconKey = AllIconsKeys.Actions.Edit,
                    label = stringResource("sticky.edit"),
                    labeled = labeled,
                    onClick = onEdit,
                )
            }
            // CopyButton takes the label as trailing content. Its height is pinned to
            // InlineIconButton.size so it lines up with the other two buttons.
            CopyButton(
                onCopy = onCopyMessage,
                contentDescription = stringResource("sticky.copyMessage"),
                modifier =
                Modifier
                    .height(InlineIconButton.size)
                    .testTag(STICKY_USER_MESSAGE_COPY_TEST_TAG),
            ) {
                // The Copy label uses a shorter string than the button's content description, and
                // it shows only while labeled.
                StickyActionLabel(label = stringResource("sticky.copy"), visible = labeled)
            }
        }
    }
}

/**
 * A sticky-tab action button: an icon, followed by its label while [labeled] (see [StickyActionLabel]).
 * The label hides while collapsed so the tab stays compact.
 */
@Composable
private fun StickyActionButton(
    iconKey: IconKey,
    label: String,
    labeled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Height is fixed to the inline button size so a revealed label widens the button without
    // changing the tab's height.
    ActionButton(onClick = onClick, modifier = modifier.height(InlineIconButton.size)) {
        // The icon sits centred in a square the size of an inline button, so a collapsed action is
        // square even though the icon is smaller (iconSize).
        Box(modifier = Modifier.size(InlineIconButton.size), contentAlignment = Alignment.Center) {
            Icon(
                key = iconKey,
                contentDescription = null,
                modifier = Modifier.size(StickyUserMessageDefaults.IconSize),
            )
        }
        // The label follows the icon and contributes width only while it is shown.
        StickyActionLabel(label = label, visible = labeled)
    }
}

/**
 * The action's text, slid open from the start edge while [visible] and slid closed otherwise, at
 * [MotionPace.Natural].
 */
@Composable
private fun StickyActionLabel(
    label: String,
    visible: Boolean,
) {
    // Expanding and collapsing from the start edge makes the label grow rightward from the icon,
    // and the strip widens toward the tab text.
    AnimatedVisibility(
        visible = visible,
        enter = MotionTransitions.expand(from = MotionEdge.Start, pace = MotionPace.Natural),
        exit = MotionTransitions.collapse(towards = MotionEdge.Start, pace = MotionPace.Natural),
    ) {
        // Start spacing separates the label from the icon, end padding pads it from the button
        // edge, and maxLines 1 keeps each label on one line.
        Text(
            label,
            modifier =
            Modifier.padding(
                start = StickyUserMessageDefaults.ActionLabelSpacing,
                end = StickyUserMessageDefaults.ActionLabelEndPadding,
            ),
            maxLines = 1,
        )
    }
}

/**
 * A plain click toggle that reacts only to clicks not claimed elsewhere, grouping click series by
 * [StickyUserMessageDefaults.toggleClickSeriesTimeout]. See [onUnclaimedClick].
 */
private fun Modifier.toggleOnClick(onToggle: () -> Unit): Modifier =
    onUnclaimedClick(StickyUserMessageDefaults.ToggleClickSeriesTimeout, onToggle)

/**
 * The full prompt dropped top-down beneath the tab strip, capped at [maxHeight] and internally
 * scrollable beyond it. A click on it toggles it when [onToggle] is set.
 */
@Composable
private fun StickyUserMessageBody(
    segments: ImmutableList<PromptSegment>,
    background: Color,
    maxHeight: Dp,
    onToggle: (() -> Unit)?,
) {
    // The scroll state lives inside the body. AnimatedVisibility drops the body from composition
    // once the exit finishes, so reopening the card starts the prompt at its top.
    val scrollState = rememberScrollState()
    // A Box so the bottom fade can be layered over the scrolling column.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // heightIn comes before verticalScroll, so the cap limits the viewport while the content
        // inside is measured at full height. For example, with 600dp available the cap is 0.65 ×
        // 600 = 390dp. A 1000dp prompt then shows a 390dp window that scrolls, and a 200dp prompt
        // takes just 200dp.
        Column(
            modifier =
            Modifier
                .fillMaxWidth()
                .testTag(STICKY_USER_MESSAGE_BODY_TEST_TAG)
                // Sizes to its content, up to the height cap; beyond that it scrolls.
                .heightIn(max = maxHeight)
                .verticalScroll(scrollState),
        ) {
            // Selectable text over the expanded prompt.
            SelectionContainer(
                modifier = if (onToggle != null) Modifier.toggleOnClick(onToggle) else Modifier,
            ) {
                // The full prompt through the shared user-message markdown.
                UserMessageMarkdown(
                    segments = segments,
                    modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            start = StickyUserMessageDefaults.RowHorizontalPadding,
                            top = StickyUserMessageDefaults.ExpansionPadding,
                            end = StickyUserMessageDefaults.RowHorizontalPadding,
                            bottom = StickyUserMessageDefaults.ExpansionPadding,
                        ),
                )
            }
        }
        // A bottom fade into the card background, drawn only while more content lies below.
        if (scrollState.canScrollForward) {
            // The gradient runs from transparent card colour to opaque card colour. Because it
            // depends on canScrollForward, it is absent when the prompt fits and disappears once
            // the reader scrolls to the end.
            Box(
                modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(StickyUserMessageDefaults.ExpansionFadeHeight)
                    .background(Brush.verticalGradient(0f to background.copy(alpha = 0f), 1f to background)),
            )
        }
    }
}

/**
 * The latest user message that lies above the viewport, or null when there is none.
 */
fun stickyUserMessageCandidate(
    rows: List<ChatRowUiState>,
    listState: LazyListState,
): ChatRowUiState.UserMessage? {
    // Scanning from the last row means the first match is the latest user message above the
    // viewport. Each row's position in rows is used as its LazyList item index, so rows must map
    // one-to-one onto list items.
    for (index in rows.indices.reversed()) {
        // The safe cast skips assistant and other non-user rows.
        val message = rows[index] as? ChatRowUiState.UserMessage
        if (message != null && isAboveViewport(listState, index)) return message
    }
    // Returned when rows is empty, holds no user message, or none of its user messages lies above
    // the viewport.
    return null
}

/**
 * Reports whether the item at itemIndex lies entirely above the visible area. It uses only the
 * list's current layout info, never scrolling or measuring anything.
 */
private fun isAboveViewport(
    listState: LazyListState,
    itemIndex: Int,
): Boolean {
    // Checked first because a visible item may still sit wholly above the start offset, inside the
    // laid-out range.
    val visible = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == itemIndex }
    if (visible != null) {
        // Above only when the item's bottom edge is at or before the viewport start. With
        // viewportStartOffset 0, offset −120 and size 100 give −20 ≤ 0, so it is above. Offset −50
        // and size 100 give 50, so it is still partly visible and not pinned.
        return visible.offset + visible.size <= listState.layoutInfo.viewportStartOffset
    }
    // With no visible items (an empty list or no layout yet) nothing counts as above, so the
    // candidate search returns null.
    val firstVisible = listState.layoutInfo.visibleItemsInfo.firstOrNull() ?: return false
    // An item absent from the visible set is above only if its index precedes the first visible
    // one. Items past the last visible index are below and never qualify.
    return itemIndex < firstVisible.index
}
