/*
 * Sizes of the round icon button, and the colours it takes from a Jewel button style for its
 * enabled and hover state.
 */
package com.welterex.neo.ui.foundation.button

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.component.styling.ButtonColors

object CircleIconButtonDefaults {
    val size: Dp = 28.dp
    val compactSize: Dp = 22.dp
    val iconSize: Dp = 16.dp
    val borderThickness: Dp = 1.dp
}

/** The colours one button state is drawn with. */
class ButtonPalette(val background: Brush, val border: Brush, val content: Color)

/** Picks the disabled, hovered or resting colours of [this]; disabled wins over hovered. */
fun ButtonColors.paletteFor(enabled: Boolean, hovered: Boolean): ButtonPalette = when {
    !enabled -> ButtonPalette(backgroundDisabled, borderDisabled, contentDisabled)
    hovered -> ButtonPalette(backgroundHovered, borderHovered, contentHovered)
    else -> ButtonPalette(background, border, content)
}
