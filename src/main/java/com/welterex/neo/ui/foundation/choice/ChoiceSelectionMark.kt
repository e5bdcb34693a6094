/*
 * Draws a choice entry's selection indicator on a canvas of size ChoiceDefaults.iconSize, with
 * shape set by the selection mode and look set by whether the entry is chosen. Multiple selection
 * gets a rounded square, filled with a check when chosen and outlined otherwise. Single and
 * immediate selection get a ring, plus a filled inner dot when chosen. Theme colors are read
 * during composition and used inside the draw block.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.theme.defaultButtonStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

@Composable
internal fun ChoiceSelectionMark(
    selection: ChoiceSelection,
    chosen: Boolean,
) {
    val accent = JewelTheme.defaultButtonStyle.colors.background
    val accentContent = JewelTheme.defaultButtonStyle.colors.content
    val outline = JewelTheme.outlinedButtonStyle.colors.border
    Canvas(
        modifier = Modifier
            .size(ChoiceDefaults.iconSize)
            .testTag("choice-tab-selection-mark"),
    ) {
        // Converted inside the draw scope, since toPx needs the canvas density.
        val strokeWidth = ChoiceDefaults.selectionMarkBorderThickness.toPx()
        // A stroke is centered on its path, so a 2px outline is inset by 1px to keep its outer
        // half inside the canvas; a fill needs no inset.
        val inset = if (chosen) 0f else strokeWidth / 2
        val brush = if (chosen) accent else outline
        // Only the square uses this; the circle branch builds its own styles.
        val drawStyle = if (chosen) Fill else Stroke(strokeWidth)
        when (selection) {
            ChoiceSelection.Multiple -> {
                drawSquareMark(brush, inset, drawStyle)
                if (chosen) {
                    drawCheckMark(accentContent)
                }
            }
            ChoiceSelection.Single,
            ChoiceSelection.Immediate,
            -> {
                // The radius drops half the stroke, like the inset: a 20px canvas with a 2px
                // stroke gives 9px, so the ring reaches exactly to the edge.
                drawCircle(
                    brush = if (chosen) accent else outline,
                    radius = size.minDimension / 2 - strokeWidth / 2,
                    style = Stroke(strokeWidth),
                )
                if (chosen) {
                    // A quarter of the smaller side, so half the outer ring's radius.
                    drawCircle(
                        brush = accent,
                        radius = size.minDimension * ChoiceDefaults.SelectionDotRatio / 2,
                        style = Fill,
                    )
                }
            }
        }
    }
}

private fun DrawScope.drawSquareMark(
    brush: androidx.compose.ui.graphics.Brush,
    inset: Float,
    drawStyle: DrawStyle,
) {
    val radius = ChoiceDefaults.selectionSquareCornerRadius.toPx()
    drawRoundRect(
        brush = brush,
        topLeft = Offset(inset, inset),
        size = Size(size.width - inset * 2, size.height - inset * 2),
        cornerRadius = CornerRadius(radius, radius),
        style = drawStyle,
    )
}

private fun DrawScope.drawCheckMark(color: Color) {
    val path = Path().apply {
        // Points are fractions of the canvas, so the check scales with iconSize: a short stroke
        // down-right to the lowest point, then a longer one up-right.
        moveTo(size.width * 0.26f, size.height * 0.52f)
        lineTo(size.width * 0.44f, size.height * 0.70f)
        lineTo(size.width * 0.76f, size.height * 0.32f)
    }
    drawPath(
        path = path,
        color = color,
        style = Stroke(
            width = ChoiceDefaults.checkMarkThickness.toPx(),
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
}
