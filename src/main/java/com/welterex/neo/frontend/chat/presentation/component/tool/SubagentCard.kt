/*
 * Builds title text for tool calls and the card for a subagent run. annotatedToolTitle walks a
 * tool's title segments in order. It turns each link segment into a clickable span that calls
 * onNavigate with its target. It places the diff line totals either inside one chosen link span or
 * after all segments. toolDisplayTitle prefers the tool's description and otherwise falls back to
 * that annotated title with diff stats. SubagentCard maps a run's state onto RunCard and offers a
 * stop action only while the run can be cancelled.
 */
package com.welterex.neo.frontend.chat.presentation.component.tool

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString

import com.welterex.neo.frontend.chat.domain.model.PathTarget
import com.welterex.neo.frontend.chat.domain.model.TitleSegment
import com.welterex.neo.frontend.chat.domain.model.plainText
import com.welterex.neo.frontend.chat.presentation.component.diff.appendDiffLineTotals
import com.welterex.neo.frontend.chat.presentation.state.DiffStats
import com.welterex.neo.frontend.chat.presentation.state.SubagentRunUiState
import com.welterex.neo.frontend.chat.presentation.state.ToolCallUiState
import com.welterex.neo.frontend.chat.presentation.theme.ToolWindowDefaults
import com.welterex.neo.ui.foundation.card.ActivityCardStatusVisuals
import com.welterex.neo.ui.foundation.text.rawText

import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.PathIconKey

@Composable
fun annotatedToolTitle(
    tool: ToolCallUiState,
    onNavigate: (PathTarget) -> Unit,
    withDiffStats: Boolean,
): androidx.compose.ui.text.AnnotatedString {
    // Links use the ambient content color.
    val linkColor = LocalContentColor.current
    val linkStyles = TextLinkStyles(style = SpanStyle(color = linkColor))
    // With withDiffStats false, diff is null, so neither of the two append sites below adds
    // totals.
    val diff = tool.diffStats.takeIf { withDiffStats }
    return buildAnnotatedString {
        tool.titleSegments.forEachIndexed { index, segment ->
            when (segment) {
                is TitleSegment.Plain -> append(segment.text)
                is TitleSegment.Link -> {
                    // The start is taken before appending, so the link range covers the segment
                    // text and, when this segment's index equals linkSegmentIndex, the totals too.
                    // For example, with linkSegmentIndex 1, the second segment's totals become
                    // part of its clickable span.
                    val start = length
                    append(segment.text)
                    if (diff?.linkSegmentIndex == index) {
                        appendDiffStats(diff)
                    }
                    addLink(
                        LinkAnnotation.Clickable(
                            tag = segment.target.path.toString(),
                            styles = linkStyles,
                        ) {
                            onNavigate(segment.target)
                        },
                        start = start,
                        end = length,
                    )
                }
            }
        }
        // Totals go at the end only when no link index is set. If the index names a plain segment,
        // the totals are not shown at all.
        if (diff != null && diff.linkSegmentIndex == null) {
            appendDiffStats(diff)
        }
    }
}

private fun AnnotatedString.Builder.appendDiffStats(diff: DiffStats) {
    // The space keeps the totals apart from the title text before them.
    append(" ")
    appendDiffLineTotals(diff.addedLines, diff.removedLines, ToolWindowDefaults.HeaderSecondaryFontSize)
}

@Composable
fun toolDisplayTitle(tool: ToolCallUiState, onNavigate: (PathTarget) -> Unit): androidx.compose.ui.text.AnnotatedString =
    tool.description?.let { buildAnnotatedString { append(it) } }
        ?: annotatedToolTitle(
            tool = tool,
            onNavigate = onNavigate,
            withDiffStats = true,
        )

@Composable
fun SubagentCard(
    run: SubagentRunUiState,
    onOpen: () -> Unit,
    onCancel: () -> Unit,
) {
    RunCard(
        icon = SubagentIconKey,
        title = rawText(run.titleSegments.plainText()),
        status = run.activityStatusVisuals(),
        startedAtMillis = run.startedAtMillis,
        finishedAtMillis = run.finishedAtMillis,
        stop = if (run.isCancellable) RunCardStop(SUBAGENT_CANCEL_BUTTON_TEST_TAG, onCancel) else null,
        openTestTag = SUBAGENT_OPEN_BUTTON_TEST_TAG,
        onOpen = onOpen,
    )
}

const val SUBAGENT_OPEN_BUTTON_TEST_TAG = "subagent-open-button"
const val SUBAGENT_CANCEL_BUTTON_TEST_TAG = "subagent-cancel-button"

/**
 * Class anchor used to resolve the bundled subagent icon path.
 */
private object SubagentIcons

/**
 * The icon path is resolved through the SubagentIcons class, which anchors where the bundled file
 * is looked up.
 */
val SubagentIconKey: IconKey = PathIconKey("icons/agents.svg", SubagentIcons::class.java)

/**
 * Delegates to runStatusVisuals with the run's status and pending-permission flag; the result may
 * be null.
 */
fun SubagentRunUiState.activityStatusVisuals(): ActivityCardStatusVisuals? =
    runStatusVisuals(status, hasPendingPermission)
