/*
 * Shows a centered column with a small hand-drawn face glyph above a line of text, both tinted
 * with one faded copy of the current content color. Spacing, icon size and stroke width all come
 * from HistoryScreenDefaults, so changing those constants restyles the whole state.
 */
package com.welterex.neo.frontend.history.presentation.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag

import com.welterex.neo.frontend.history.presentation.theme.HistoryScreenDefaults

import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

/**
 * Quiet, chrome-free empty state for a search with no matching sessions: a small muted face glyph
 * above a muted message, with no border and no surface fill.
 *
 * @param text The message to show.
 */
@Composable
internal fun HistoryNoMatch(text: String, modifier: Modifier = Modifier) {
    // One faded color shared by the glyph and the message.
    val muted = LocalContentColor.current.copy(alpha = HistoryScreenDefaults.MutedAlpha)
    Column(
        modifier = modifier.testTag("history-no-match"),
        verticalArrangement = Arrangement.spacedBy(HistoryScreenDefaults.NoMatchSpacing),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The Canvas has a fixed size, so every coordinate below is a fraction of that square; on
        // a 20px square the eyes sit at (6, 6.4) and (6, 13.6).
        Canvas(modifier = Modifier.size(HistoryScreenDefaults.NoMatchIconSize)) {
            // The stroke width is converted to pixels inside the draw scope, where density is
            // available, so the glyph scales with screen density.
            val stroke = HistoryScreenDefaults.NoMatchStrokeWidth.toPx()
            val face = HistoryScreenDefaults.NoMatchFace
            // Eye radius follows the stroke width: a 2px stroke gives 2.4px radius dots.
            val eyePx = stroke * face.DotScale
            // Two equal dots as eyes, then a curved stroke as the mouth.
            drawCircle(
                color = muted,
                radius = eyePx,
                center = Offset(size.width * face.EyesX, size.height * face.UpperEyeY),
            )
            drawCircle(
                color = muted,
                radius = eyePx,
                center = Offset(size.width * face.EyesX, size.height * face.LowerEyeY),
            )
            // Angles run clockwise from three o'clock, so 120° to 240° traces the oval's left
            // side, bulging toward the eyes at the left.
            drawArc(
                color = muted,
                startAngle = face.MouthStartAngle,
                sweepAngle = face.MouthSweepAngle,
                useCenter = false,
                topLeft = Offset(size.width * face.MouthLeft, size.height * face.MouthTop),
                size = Size(size.width * face.MouthWidth, size.height * face.MouthHeight),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }

        // Copying the ambient text style keeps its font and size and swaps in the muted color
        // only.
        BasicText(text = text, style = LocalTextStyle.current.copy(color = muted))
    }
}
