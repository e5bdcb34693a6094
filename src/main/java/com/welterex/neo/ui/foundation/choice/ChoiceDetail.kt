/*
 * Renders an option's detail text collapsed to three lines, with a toggle to expand it.
 * ChoiceDetail measures the full text at the content width, which is the box width minus the
 * horizontal padding on both sides. Only when the text runs past three lines does the whole block
 * become clickable and show the toggle. In the collapsed state, collapsedText cuts the third line
 * so the text plus an ellipsis leaves room for the toggle, which is drawn over the bottom end. The
 * expanded state resets whenever the text changes.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import com.welterex.neo.ui.foundation.text.asString
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

/**
 * Text with more lines than this counts as overflowing, and collapsedText uses this count minus
 * one as the zero-based index of the third line.
 */
private const val COLLAPSED_LINES = 3

/**
 * The option detail in the muted content color, collapsed to three lines. A detail that
 * overflows has its third line cut and ended with an ellipsis before a show-more toggle;
 * shorter details are plain text with no toggle.
 */
@Composable
fun ChoiceDetail(
    text: AnnotatedString,
    labels: ChoiceLabels,
) {
    val baseStyle = LocalTextStyle.current
    val style = baseStyle.copy(color = mutedContentColor)
    val showMoreText = labels.showMore.asString()
    // Keyed on text, so a new detail always starts collapsed.
    var expanded by remember(text) { mutableStateOf(false) }
    // Shared by the clickable modifier and the hover collector, so hovering anywhere on the
    // clickable block recolors the toggle.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val toggleStyle =
        baseStyle.copy(
            color = if (isHovered) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.text.info,
        )
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Converted to whole pixels so the width arithmetic below stays in integers.
    val toggleGapPx = with(density) { ChoiceDefaults.detailToggleGap.roundToPx() }
    val horizontalPaddingPx = with(density) { ChoiceDefaults.optionsBlockHorizontalPadding.roundToPx() }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The padded Box below loses this padding on both sides, e.g. a maxWidth of 400 with
        // padding 12 gives 376. The result is clamped to zero for very narrow containers.
        val contentWidthPx = (constraints.maxWidth - 2 * horizontalPaddingPx).coerceAtLeast(0)
        // Measured at the width DetailText actually gets inside the padded Box, so the line count
        // matches what is drawn. It is re-measured only when the text, style or width changes.
        val full =
            remember(text, style, contentWidthPx) {
                measurer.measure(text, style, constraints = Constraints(maxWidth = contentWidthPx))
            }
        // Exactly three lines is not overflow, so that text gets no toggle and no click.
        val overflows = full.lineCount > COLLAPSED_LINES

        val toggle: @Composable (Modifier) -> Unit = { modifier ->
            BasicText(
                text = (if (expanded) labels.showLess else labels.showMore).asString(),
                modifier = modifier.testTag("choice-tab-detail-toggle"),
                style = toggleStyle,
            )
        }

        // A null indication means no ripple, so the hover color of the toggle is the only visual
        // feedback.
        val gatedClick =
            if (overflows) {
                Modifier.clickable(interactionSource = interactionSource, indication = null) { expanded = !expanded }
            } else {
                Modifier
            }
        Box(
            Modifier
                .fillMaxWidth()
                .then(gatedClick)
                .padding(
                    horizontal = ChoiceDefaults.optionsBlockHorizontalPadding,
                    vertical = ChoiceDefaults.headerVerticalPadding,
                ),
        ) {
            when {
                !overflows -> DetailText(text, style)
                expanded ->
                    Column(Modifier.fillMaxWidth()) {
                        DetailText(text, style)
                        // When expanded, the toggle sits on its own row under the full text,
                        // aligned to the end.
                        toggle(Modifier.align(Alignment.End).padding(top = ChoiceDefaults.detailToggleTopPadding))
                    }
                else -> {
                    // Width kept free at the end of the third line for the toggle and its gap.
                    val reserved =
                        remember(showMoreText, style) {
                            // Always sized from the show-more label, because the collapsed branch
                            // only ever displays that label.
                            measurer.measure(showMoreText, style).size.width + toggleGapPx
                        }
                    val collapsed =
                        remember(full, reserved) {
                            collapsedText(text, full, measurer, style, reserved)
                        }
                    Box(Modifier.fillMaxWidth()) {
                        // The collapsed text is at most three lines, and the toggle drawn at
                        // BottomEnd covers the space that was kept free at the end of the third
                        // line.
                        DetailText(collapsed, style)
                        toggle(Modifier.align(Alignment.BottomEnd))
                    }
                }
            }
        }
    }
}

@Composable
private fun DetailText(
    text: AnnotatedString,
    style: androidx.compose.ui.text.TextStyle,
) {
    BasicText(
        text = text,
        modifier = Modifier.fillMaxWidth().testTag("choice-tab-detail"),
        style = style,
    )
}

/**
 * The first two lines plus the third line cut so that it and a trailing `…` end before
 * [reservedWidthPx] (the width the toggle occupies at the line's end).
 */
private fun collapsedText(
    text: AnnotatedString,
    full: TextLayoutResult,
    measurer: TextMeasurer,
    style: androidx.compose.ui.text.TextStyle,
    reservedWidthPx: Int,
): AnnotatedString {
    val thirdLine = COLLAPSED_LINES - 1
    // Measured in the same style as the text, so the widths add up consistently.
    val ellipsisWidthPx = measurer.measure("\u2026", style).size.width
    // For example, a layout width of 376, reserved width of 80 and ellipsis width of 10 give a cut
    // at x = 286.
    val cutX = (full.size.width - reservedWidthPx - ellipsisWidthPx).coerceAtLeast(0)
    val lineStart = full.getLineStart(thirdLine)
    // Hit-testing at the vertical middle of the third line makes the lookup resolve to a character
    // on that line.
    val centerY = (full.getLineTop(thirdLine) + full.getLineBottom(thirdLine)) / 2f
    // This is the character offset nearest to cutX on the third line, kept within that line's
    // range. If the line ends before cutX, the cut falls at its visible end, which excludes
    // trailing whitespace.
    val cut =
        full
            .getOffsetForPosition(Offset(cutX.toFloat(), centerY))
            .coerceIn(lineStart, full.getLineEnd(thirdLine, visibleEnd = true))
    return buildAnnotatedString {
        // Taking a subSequence of the AnnotatedString keeps the styling of the retained
        // characters.
        append(text.subSequence(0, cut))
        append("\u2026")
    }
}
