/*
 * Renders a run of tool calls as one chat row, with a footer for copying the turn and showing
 * usage. Each item is either a single tool card or an exploration section, which is a collapsible
 * header over several tool cards. A reveal request reaches only the card whose tool call id
 * matches its target. A section also gets the request if any of its tools matches, which makes it
 * expand so that card can be shown.
 */
package com.welterex.neo.frontend.chat.presentation.component.tool

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout

import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.component.message.CardRevealRequest
import com.welterex.neo.frontend.chat.presentation.component.message.MessageRow
import com.welterex.neo.frontend.chat.presentation.component.message.RowFooter
import com.welterex.neo.frontend.chat.presentation.component.message.TurnUsageScope
import com.welterex.neo.frontend.chat.presentation.state.ChatRowUiState
import com.welterex.neo.frontend.chat.presentation.state.ToolRunItemUiState
import com.welterex.neo.frontend.chat.presentation.theme.ChatSpacing
import com.welterex.neo.ui.foundation.card.HoverRowSurfaceDefaults
import com.welterex.neo.ui.foundation.motion.Motion

@Composable
fun ToolGroup(
    row: ChatRowUiState.ToolGroup,
    onCopyTurn: () -> Unit,
    onAction: (ChatAction) -> Unit,
    toolDetails: (@Composable ToolDetailsScope.() -> Unit)? = null,
    turnUsage: (@Composable TurnUsageScope.() -> Unit)? = null,
    toolDiffActions: (@Composable ToolDiffScope.() -> Unit)? = null,
    revealRequest: CardRevealRequest? = null,
) {
    // An empty run draws nothing at all, not even the footer.
    if (row.items.isEmpty()) {
        return
    }
    MessageRow(
        trailingActions = {
            RowFooter(
                footer = row.footer,
                onCopyTurn = onCopyTurn,
                turnUsage = turnUsage,
            )
        },
    ) {
        // The start inset is applied before the hover adjustment. animateContentSize then smooths
        // the height change when a section expands or collapses.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = ChatSpacing.ToolRunStartInset)
                .hoverPaddingOutsideRow()
                .animateContentSize(Motion.long()),
        ) {
            row.items.forEach { item ->
                key(item.key) {
                    when (item) {
                        is ToolRunItemUiState.Tool -> {
                            val tool = item.tool
                            // Cards whose tool call id differs from the request target get null,
                            // so only one card reacts.
                            ToolCard(
                                tool = tool,
                                onAction = onAction,
                                toolDetails = toolDetails,
                                toolDiffActions = toolDiffActions,
                                revealRequest = revealRequest?.takeIf { it.target.toolCallId == tool.toolCallId },
                            )
                        }
                        is ToolRunItemUiState.ExplorationSection -> {
                            // The section receives the request when any of its tools is the
                            // target, so it can open before the card reveals itself.
                            ExplorationSection(
                                section = item,
                                onAction = onAction,
                                toolDetails = toolDetails,
                                toolDiffActions = toolDiffActions,
                                revealRequest = revealRequest?.takeIf { request ->
                                    item.tools.any { it.toolCallId == request.target.toolCallId }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reports a height reduced by the hover surface's vertical padding on both sides and shifts the
 * content up by that padding, so the hover padding of the first and last rows lies outside the row.
 */
private fun Modifier.hoverPaddingOutsideRow(): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // For example, with a 120px content height and an 8px outset, the row reports 104px and places
    // the content at y = -8. The content then spans -8 to 112.
    val outset = HoverRowSurfaceDefaults.VerticalPadding.roundToPx()
    layout(
        width = placeable.width,
        height = placeable.height - outset * 2,
    ) {
        placeable.place(0, -outset)
    }
}

@Composable
private fun ExplorationSection(
    section: ToolRunItemUiState.ExplorationSection,
    onAction: (ChatAction) -> Unit,
    toolDetails: (@Composable ToolDetailsScope.() -> Unit)?,
    toolDiffActions: (@Composable ToolDiffScope.() -> Unit)?,
    revealRequest: CardRevealRequest?,
) {
    // The flag starts collapsed and is reset whenever section.key changes.
    var expanded by remember(section.key) { mutableStateOf(false) }
    // This runs again each time the request changes. It only ever expands the section, and the
    // header toggle can still collapse it afterwards.
    LaunchedEffect(revealRequest) {
        if (revealRequest != null) {
            expanded = true
        }
    }

    ExplorationSectionHeader(
        section = section,
        expanded = expanded,
        onToggle = { expanded = !expanded },
    )
    // While collapsed, the tool cards are not composed, so the targeted card receives the request
    // only after this expansion.
    if (expanded) {
        section.tools.forEach { tool ->
            ToolCard(
                tool = tool,
                onAction = onAction,
                toolDetails = toolDetails,
                toolDiffActions = toolDiffActions,
                revealRequest = revealRequest?.takeIf { it.target.toolCallId == tool.toolCallId },
            )
        }
    }
}
