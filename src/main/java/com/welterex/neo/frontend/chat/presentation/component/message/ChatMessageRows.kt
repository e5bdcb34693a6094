/*
 * Renders the chat transcript's message rows: user prompts, assistant replies and tool-emitted
 * image batches. Every row goes through MessageRow, which caps the width, stacks the content and
 * then puts the trailing actions below it. User rows right-align a bubble of markdown with encoded
 * mentions. Assistant rows interleave markdown and image blocks in segment order, and tool rows
 * show only image blocks. Each row ends with RowFooter, which gets the row's footer, a copy-turn
 * callback and an optional turn-usage slot.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.component.mention.LocalMentionStore
import com.welterex.neo.frontend.chat.presentation.component.mention.LocalMessageMentions
import com.welterex.neo.frontend.chat.presentation.component.message.markdown.absorbBringIntoView
import com.welterex.neo.frontend.chat.presentation.component.message.markdown.ChatMarkdownContent
import com.welterex.neo.frontend.chat.presentation.state.ChatRowUiState
import com.welterex.neo.frontend.chat.presentation.theme.ChatSpacing
import com.welterex.neo.frontend.chat.presentation.theme.contentColumnInset
import com.welterex.neo.plugin.engine.api.model.AssistantSegment
import com.welterex.neo.plugin.engine.api.model.PromptSegment
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.theme.NeoColors
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Lays out one row as a full-width column capped at the shared content width, with related spacing
 * between items. Trailing actions are emitted after the content, so footers and buttons always sit
 * below the message.
 */
@Composable
fun MessageRow(
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    trailingActions: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(max = ChatSpacing.ContentMaxWidth)
            .absorbBringIntoView(),
        verticalArrangement = Arrangement.spacedBy(ChatSpacing.Related),
        horizontalAlignment = horizontalAlignment,
    ) {
        content()
        // When no trailing actions are given, the column holds only the content.
        trailingActions?.invoke()
    }
}

/**
 * Background shared by every user bubble.
 */
val UserMessageBackground = NeoColors.successBackground

/**
 * Caps the bubble's width to 80% of the row and right-aligns it.
 */
@Composable
fun UserMessage(
    row: ChatRowUiState.UserMessage,
    onCopyMessage: () -> Unit,
    onCopyTurn: () -> Unit,
    onEdit: (() -> Unit)?,
    turnUsage: (@Composable TurnUsageScope.() -> Unit)? = null,
) {
    // User rows get per-message actions (copy, timestamp, optional edit) ahead of the turn footer;
    // a null onEdit is passed through unchanged.
    MessageRow(
        horizontalAlignment = Alignment.End,
        trailingActions = {
            MessageTrailingActions(
                onCopyMessage,
                row.timestamp,
                onEdit = onEdit,
            )
            RowFooter(row.footer, onCopyTurn, turnUsage)
        },
    ) {
        // BoxWithConstraints exposes the row's actual available width, so the bubble cap follows
        // it. For example, a 600dp row gives the bubble at most 480dp, and CenterEnd pushes it to
        // the right edge.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            MessageBubble(
                backgroundColor = UserMessageBackground,
                contentAlignment = Alignment.End,
                modifier = Modifier
                    .testTag("chat-message-user")
                    .widthIn(max = maxWidth * ChatSpacing.UserBubbleMaxWidthFraction)
                    .padding(horizontal = ChatSpacing.UserBubbleHorizontalInset),
            ) {
                // Converts the row's segments to the ImmutableList type that UserMessageMarkdown
                // takes.
                UserMessageMarkdown(row.segments.toImmutableList(), Modifier.wrapContentHeight())
            }
        }
    }
}

/**
 * Renders the prompt segments as markdown, encoding mentions with the current mention store and
 * providing that store via [LocalMessageMentions].
 */
@Composable
internal fun UserMessageMarkdown(
    segments: ImmutableList<PromptSegment>,
    modifier: Modifier = Modifier,
) {
    // The mention store is read from the composition, so whoever provides LocalMentionStore
    // decides how mentions are encoded.
    val resolver = LocalMentionStore.current
    // Encoding is redone only when the segments key changes, not on every recomposition.
    val text = remember(segments) { resolver.encode(segments) }
    // The same store that encoded the text is provided to the markdown renderer, so mentions read
    // back through LocalMessageMentions match what was encoded.
    CompositionLocalProvider(LocalMessageMentions provides resolver) {
        ChatMarkdownContent(text = text, modifier = modifier)
    }
}

/** Assistant text segments rendered as markdown, interleaved with image blocks in segment order. */
@Composable
fun AssistantMessage(
    row: ChatRowUiState.AssistantMessage,
    onCopyTurn: () -> Unit,
    onAction: (ChatAction) -> Unit = {},
    turnUsage: (@Composable TurnUsageScope.() -> Unit)? = null,
) {
    // Assistant rows carry only the turn footer, with no per-message copy, timestamp or edit
    // actions.
    MessageRow(
        trailingActions = { RowFooter(row.footer, onCopyTurn, turnUsage) },
    ) {
        MessageBubble(
            backgroundColor = JewelTheme.globalColors.toolwindowBackground,
            modifier = Modifier.testTag("chat-message-assistant"),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(ChatSpacing.Related)) {
                // Each segment is keyed by its position, so existing segments keep their
                // composition state when streaming appends new ones at the end.
                row.segments.forEachIndexed { index, segment ->
                    key(index) {
                        when (segment) {
                            is AssistantSegment.Text -> {
                                ChatMarkdownContent(
                                    text = rawText(segment.text),
                                    textStartInset = ChatSpacing.AssistantTextStartInset,
                                    streaming = row.isStreaming && index == row.segments.lastIndex,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .wrapContentHeight(),
                                )
                            }
                            is AssistantSegment.Image -> ChatImageBlock(
                                segment.source, onAction, Modifier.padding(start = ChatSpacing.AssistantTextStartInset),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A standalone batch of images emitted by a tool: each renders as an image block, not prose. */
@Composable
fun ToolImages(
    row: ChatRowUiState.ToolImages,
    onCopyTurn: () -> Unit,
    onAction: (ChatAction) -> Unit,
    turnUsage: (@Composable TurnUsageScope.() -> Unit)? = null,
) {
    MessageRow(
        trailingActions = { RowFooter(row.footer, onCopyTurn, turnUsage) },
    ) {
        // Images are keyed by position, and contentColumnInset gives them the content column's
        // inset.
        row.images.forEachIndexed { index, source ->
            key(index) { ChatImageBlock(source, onAction, Modifier.contentColumnInset()) }
        }
    }
}
