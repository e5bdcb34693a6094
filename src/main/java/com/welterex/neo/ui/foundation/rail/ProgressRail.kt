/*
 * Draws a horizontal row of numbered steps, with a connector line, a round node, a title and a
 * subtitle for each step. ProgressRail gives every step the same weight, resolves its state
 * description to a plain string and passes each step its predecessor. RailStepItem stacks the
 * connector from that predecessor under a column that holds the node and the labels. RailNode and
 * NodeFace choose colors and content from the step's progress and animate the colors.
 * RailConnector draws past its own left edge to reach back to the previous node, so it depends on
 * the equal step widths.
 */
package com.welterex.neo.ui.foundation.rail

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow

import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.motion.Motion
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.NeoColors

import kotlinx.collections.immutable.ImmutableList

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Numbered, clickable step rail with done/current/todo (and failed) states.
 *
 * The current step's node shows a subtle ring, completed steps show a check, failed steps an error
 * glyph and pending steps their number. Non-clickable, non-current steps look dimmed, clickable steps
 * underline their title on hover, and the connector line between steps animates its fill.
 *
 * ## Accessibility
 * - Every step reports `Role.Tab` and `selected = current`.
 * - Every step has a `stateDescription` (from [stateDescription]) in addition to the visible title,
 *   so state is not conveyed by color alone.
 */
@Composable
fun ProgressRail(
    steps: ImmutableList<RailStep>,
    onStepClick: (String) -> Unit,
    stateDescription: (RailStep) -> UiText,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = ProgressRailDefaults.HorizontalPadding,
                top = ProgressRailDefaults.TopPadding,
                end = ProgressRailDefaults.HorizontalPadding,
                bottom = ProgressRailDefaults.BottomPadding
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The first step gets a null previous and so draws no connector. Weight 1f makes every
        // step the same width, which RailConnector relies on to reach the previous step's center.
        steps.forEachIndexed { index, step ->
            RailStepItem(
                index = index,
                step = step,
                previous = steps.getOrNull(index - 1),
                onStepClick = onStepClick,
                state = stateDescription(step).asString(),
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Lays out one step: an optional connector behind a clickable column holding the node, the title
 * and the subtitle. The column reports hover, selection and the state text passed in from
 * ProgressRail.
 */
@Composable
private fun RailStepItem(
    index: Int,
    step: RailStep,
    previous: RailStep?,
    onStepClick: (String) -> Unit,
    state: String,
    modifier: Modifier = Modifier
) {
    // The source is remembered so the hover state carries across recompositions, and it links
    // hoverable to the hovered flag read below.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // A hovered step that is current or not clickable gets no underline, so only steps that can
    // lead somewhere new react to hover.
    val underline = hovered && step.clickable && !step.current

    // The connector is emitted before the column, so the Box draws it underneath the node.
    Box(modifier = modifier) {
        // Connector from the previous step, drawn behind this step's node.
        if (previous != null) {
            RailConnector(
                previous = previous,
                step = step,
                modifier = Modifier.align(Alignment.TopStart)
            )
        }

        // Merging descendants turns the node and both labels into one accessibility node. The
        // alpha is applied after the semantics, and the padding comes last, so the padding stays
        // inside the clickable and hoverable area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag(ProgressRailTestTags.step(step.id))
                .hoverable(interactionSource)
                .clickable(
                    enabled = step.clickable,
                    role = Role.Tab,
                    onClick = { onStepClick(step.id) }
                )
                .semantics(mergeDescendants = true) {
                    // Selection follows step.current only, so a step that is current and also done
                    // or failed is still reported as selected.
                    selected = step.current
                    stateDescription = state
                }
                .then(
                    if (!step.clickable && !step.current) Modifier.alpha(ProgressRailDefaults.LockedAlpha) else Modifier
                )
                .padding(horizontal = ProgressRailDefaults.StepHorizontalPadding),
            verticalArrangement = Arrangement.spacedBy(ProgressRailDefaults.LabelGap),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // RailNode's total height is the ring width plus the node size plus the ring width,
            // which is the geometry RailConnector's vertical offset assumes.
            RailNode(index = index, step = step)

            Text(
                text = step.title.asString(),
                modifier = Modifier.testTag(ProgressRailTestTags.title(step.id)),
                fontSize = ProgressRailDefaults.TitleSize,
                fontWeight = FontWeight.Medium,
                textDecoration = if (underline) TextDecoration.Underline else TextDecoration.None,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // The subtitle line is always present - blank when a step has none - so all steps keep
            // the same height. A failed step's subtitle renders in the error color.
            Text(
                text = step.subtitle?.asString() ?: rawText(" "),
                color = NeoColors.textColorOf(
                    if (step.progress == RailStepProgress.FAILED) Severity.Error else Severity.Neutral
                ),
                fontSize = ProgressRailDefaults.SubtitleSize,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * The horizontal connector line through the node row's vertical center, spanning from the previous
 * step's center to this step's center: a track plus a fill laid over its leading fraction. The fill
 * animates to full once this step is reached, and the connector exposes its completion percent as
 * its `stateDescription`.
 */
@Composable
private fun RailConnector(previous: RailStep, step: RailStep, modifier: Modifier = Modifier) {
    // The connector is reached once the previous step is done, or this step is current or no longer TODO.
    val completion = if (previous.progress == RailStepProgress.DONE ||
        step.current ||
        step.progress != RailStepProgress.TODO
    ) {
        // The target is only ever 0 or 1, and the animation supplies the values in between.
        1f
    } else {
        0f
    }
    val animatedCompletion by animateFloatAsState(
        targetValue = completion,
        animationSpec = Motion.long(),
        label = "railConnector"
    )
    // The percent comes from the animated value, so it passes through intermediate numbers during
    // the sweep; for example, 0.427 truncates to 42.
    val completionDescription = stringResource(
        "foundation.rail.completion",
        (animatedCompletion * 100).toInt()
    )

    val track = NeoColors.border
    val accent = NeoColors.focused
    // The fill is the accent at 60% alpha, so it stands apart from the track it is painted over.
    val fill = accent.copy(alpha = ProgressRailDefaults.ConnectorDoneAlpha)
    val inset = ProgressRailDefaults.ConnectorInset
    // The offset centers the line on the node. With a ring of 2, a node of 20 and a line of 2, it
    // is 2 + 10 - 1 = 11 from the top.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .offset(y = ProgressRailDefaults.CurrentRingWidth + ProgressRailDefaults.NodeSize / 2 - ProgressRailDefaults.ConnectorHeight / 2)
            .height(ProgressRailDefaults.ConnectorHeight)
            .testTag(ProgressRailTestTags.connector(step.id))
            .semantics(mergeDescendants = false) {
                stateDescription = completionDescription
            }
            .drawBehind {
                // drawBehind does not clip, so left starts half a step width before this box.
                // Because the steps are equal in width, that point is the previous step's center.
                // For a width of 100px and an inset of 12px, left is -38 and right is 38.
                val left = -size.width / 2f + inset.toPx()
                val right = size.width / 2f - inset.toPx()
                // The width is clamped at zero so that an inset larger than half a step cannot
                // give a negative rectangle.
                val width = (right - left).coerceAtLeast(0f)
                drawRect(
                    color = track,
                    topLeft = Offset(left, 0f),
                    size = Size(width, size.height)
                )
                // The fill shares the track's left edge and scales its width by the animated
                // fraction. At 0 nothing shows over the track, and at 1 it covers the track
                // exactly.
                drawRect(
                    color = fill,
                    topLeft = Offset(left, 0f),
                    size = Size(width * animatedCompletion, size.height)
                )
            }
    )
}

/**
 * Step node: the face with animated fill and border colors, surrounded by a translucent accent ring
 * when the step is current.
 */
@Composable
private fun RailNode(index: Int, step: RailStep) {
    val accent = NeoColors.focused
    val panel = JewelTheme.globalColors.panelBackground

    // The face color depends only on progress; being current changes the border and the ring but
    // never the fill.
    val targetFill = when (step.progress) {
        RailStepProgress.TODO -> panel
        RailStepProgress.DONE -> accent
        RailStepProgress.FAILED -> NeoColors.of(Severity.Error)
    }
    // Progress is checked before current, so a done or failed current step gets a border matching
    // its fill rather than the accent.
    val targetBorder = when {
        step.progress != RailStepProgress.TODO -> targetFill
        step.current -> accent
        else -> NeoColors.border
    }

    val fill by animateColorAsState(
        targetValue = targetFill,
        animationSpec = Motion.long(),
        label = "railNodeFill"
    )
    val border by animateColorAsState(
        targetValue = targetBorder,
        animationSpec = Motion.long(),
        label = "railNodeBorder"
    )
    // A step that is not current still draws its ring, in transparent, so the node keeps the same
    // size and the row does not shift when the current step changes.
    val currentRing by animateColorAsState(
        targetValue = if (step.current) accent.copy(alpha = ProgressRailDefaults.CurrentRingAlpha) else Color.Transparent,
        animationSpec = Motion.long(),
        label = "railNodeRing"
    )

    // The border and the padding have the same width, so the face sits just inside the ring
    // instead of under it.
    Box(
        modifier = Modifier
            // Only the current step's node carries this tag.
            .then(
                if (step.current) Modifier.testTag("progressRail.current") else Modifier
            )
            .border(ProgressRailDefaults.CurrentRingWidth, currentRing, CircleShape)
            .padding(ProgressRailDefaults.CurrentRingWidth)
    ) {
        NodeFace(index = index, step = step, fill = fill, border = border)
    }
}

/**
 * Draws the round face in the given colors and puts the step number, a check or an error icon
 * inside it, according to progress.
 */
@Composable
private fun NodeFace(index: Int, step: RailStep, fill: Color, border: Color) {
    // The tag is built from the progress value, so tests can find nodes by state.
    Box(
        modifier = Modifier
            .testTag(ProgressRailTestTags.node(step.progress))
            .size(ProgressRailDefaults.NodeSize)
            .background(fill, CircleShape)
            .border(ProgressRailDefaults.NodeBorderWidth, border, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        when (step.progress) {
            // Incomplete steps show their numbers.
            RailStepProgress.TODO -> Text(
                text = rawText((index + 1).toString()),
                fontSize = ProgressRailDefaults.NumberSize,
                fontWeight = FontWeight.SemiBold
            )

            // The icon has no content description because the merged step already reports its
            // state through stateDescription.
            RailStepProgress.DONE -> {
                Icon(
                    key = AllIconsKeys.Actions.Checked,
                    contentDescription = null,
                    modifier = Modifier.size(ProgressRailDefaults.NodeIconSize),
                    tint = ProgressRailDefaults.CheckedColor
                )
            }

            // The failed glyph uses the same tint as the check, and only the face color from
            // RailNode tells the two apart visually.
            RailStepProgress.FAILED -> {
                Icon(
                    key = AllIconsKeys.General.Error,
                    contentDescription = null,
                    modifier = Modifier.size(ProgressRailDefaults.NodeIconSize),
                    tint = ProgressRailDefaults.CheckedColor
                )
            }
        }
    }
}
