/*
 * Renders a debug card for one tool call, with a section for its raw input and one for its
 * response content, each collapsible on its own. ToolDebugCard holds the two expanded flags and
 * passes them down through ToolDebugSection, which puts a muted title above a ToolContentBlock.
 * ToolContentBlock flattens the content into classified lines with contentLines and colours each
 * line by its kind. It shows either a five-line preview window or every line, and adds a toggle
 * link when lines are hidden or the laid-out text overflows.
 */
package com.welterex.neo.frontend.chat.presentation.component.tool

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.welterex.neo.frontend.chat.presentation.mapper.ToolContentLineKind
import com.welterex.neo.frontend.chat.presentation.mapper.contentLines
import com.welterex.neo.frontend.chat.presentation.mapper.previewWindow
import com.welterex.neo.frontend.chat.presentation.state.ToolCallUiState
import com.welterex.neo.frontend.chat.presentation.theme.ChatSpacing
import com.welterex.neo.frontend.chat.presentation.theme.ToolWindowDefaults
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.NeoColors
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

/**
 * Test tag set on the show-more/collapse toggle text.
 */
const val TOOL_CONTENT_TOGGLE_TEST_TAG = "tool-content-toggle"
private val TOOL_CONTENT_TOGGLE_SPACING = 2.dp
private val TOOL_CONTENT_TOGGLE_VERTICAL_PADDING = 2.dp

@Composable
fun ToolDebugCard(
    tool: ToolCallUiState,
) {
    // Keyed on toolCallId, so both flags go back to collapsed when this call site renders a
    // different tool call; argsExpanded and responseExpanded change independently.
    var argsExpanded by remember(tool.toolCallId) { mutableStateOf(false) }
    var responseExpanded by remember(tool.toolCallId) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = ChatSpacing.DebugCardInset)
            .background(
                color = LocalContentColor.current.copy(alpha = 0.08f),
                shape = ToolWindowDefaults.PromptShape,
            )
            .padding(ChatSpacing.DebugCardPadding),
        verticalArrangement = Arrangement.spacedBy(ChatSpacing.DebugSectionGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // The placeholder appears only when there is neither raw input nor content. Otherwise at
        // least one section below is drawn.
        if (tool.rawInput == null && tool.content.isEmpty()) {
            BasicText(
                text = stringResource("tool.debug.noDetails"),
                style = LocalTextStyle.current.copy(color = mutedContentColor),
            )
        }

        // The raw input is wrapped as a single Text content, so it goes through the same line
        // splitting, colouring and preview logic as the response.
        tool.rawInput?.let { input ->
            ToolDebugSection(
                title = stringResource("tool.debug.arguments"),
                content = persistentListOf(ToolContent.Text(input)),
                expanded = argsExpanded,
                onToggle = { argsExpanded = !argsExpanded },
            )
        }

        if (tool.content.isNotEmpty()) {
            ToolDebugSection(
                title = stringResource("tool.debug.response"),
                content = tool.content,
                expanded = responseExpanded,
                onToggle = { responseExpanded = !responseExpanded },
            )
        }
    }
}

@Composable
private fun ToolDebugSection(
    title: String,
    content: ImmutableList<ToolContent>,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(ChatSpacing.SectionHeaderToContent),
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText(
            text = title,
            style = LocalTextStyle.current.copy(color = mutedContentColor),
        )
        ToolContentBlock(
            content = content,
            expanded = expanded,
            onToggle = onToggle,
        )
    }
}

@Composable
private fun ToolContentBlock(
    content: ImmutableList<ToolContent>,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val textColor = LocalContentColor.current
    val mutedColor = textColor.copy(alpha = 0.65f)
    // Each ToolContent item becomes its own run of classified lines, and the runs are concatenated
    // in order. This is recomputed only when content changes.
    val lines = remember(content) {
        content.flatMap { it.contentLines() }
    }
    val previewLines = remember(lines) {
        // The lines shown while collapsed. The limit of 5 here matches maxLines and the lineCount
        // check below.
        previewWindow(lines, 5)
    }
    val visibleLines = if (expanded) lines else previewLines
    // Lines are joined with a newline only between entries, so there is no trailing blank line.
    // Each line gets its own colour span.
    val annotated = buildAnnotatedString {
        visibleLines.forEachIndexed { index, line ->
            if (index > 0) append('\n')
            // TEXT and CONTEXT use the full content colour and PATH uses it at 65% alpha. REMOVED
            // and ADDED take the theme error and success colours.
            val color = when (line.kind) {
                ToolContentLineKind.TEXT,
                ToolContentLineKind.CONTEXT,
                -> textColor

                ToolContentLineKind.PATH -> mutedColor
                ToolContentLineKind.REMOVED -> NeoColors.error
                ToolContentLineKind.ADDED -> NeoColors.success
            }
            withStyle(SpanStyle(color = color)) { append(line.text) }
        }
    }

    // Written from onTextLayout after each layout pass, so the toggle can first appear one
    // recomposition after the text is measured. It resets when content changes.
    var hasOverflow by remember(content) { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(TOOL_CONTENT_TOGGLE_SPACING),
        horizontalAlignment = Alignment.Start,
    ) {
        SelectionContainer {
            // Wrapping counts here. For example, three long logical lines that wrap to seven
            // visual lines get clipped at 5 while collapsed, so hasVisualOverflow is true and the
            // toggle is shown even though no logical line was dropped.
            BasicText(
                text = annotated,
                style = LocalTextStyle.current,
                // Expanded: more lines than the preview; collapsed: text truncated by maxLines.
                onTextLayout = { result -> hasOverflow = if (expanded) result.lineCount > 5 else result.hasVisualOverflow },
                maxLines = if (expanded) Int.MAX_VALUE else 5,
            )
        }
        // Either check is enough to show the toggle. If previewWindow returns 5 of 12 lines, 5 <
        // 12 shows it even when nothing wraps.
        if (hasOverflow || previewLines.size < lines.size) {
            BasicText(
                text = if (expanded) {
                    stringResource("tool.content.collapse")
                } else {
                    stringResource("tool.content.showMore")
                },
                modifier = Modifier
                    .testTag(TOOL_CONTENT_TOGGLE_TEST_TAG)
                    .clickable(onClick = onToggle)
                    .padding(vertical = TOOL_CONTENT_TOGGLE_VERTICAL_PADDING),
                style = LocalTextStyle.current.copy(color = mutedColor),
            )
        }
    }
}
