/*
 * Turns interaction state into a neutral fill in two steps. buttonAlpha or rowAlpha picks one
 * ContentAlpha opacity, then tint applies it to Jewel's text.normal color. The alpha helpers are
 * plain functions, so their precedence can be checked without composition.
 */
package com.welterex.neo.ui.foundation.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Single source for the neutral interaction fills: `text.normal` (white in
 * dark / black in light) at the hover, selection and press opacities. The
 * state-to-alpha mapping lives here ONCE; consumers read the resolved [Color].
 */
object InteractionFill {
    /** Resting fill for a button that carries an explicit state (icon / inline). */
    @Composable
    fun buttonFill(hovered: Boolean, pressed: Boolean = false): Color =
        tint(buttonAlpha(hovered, pressed))

    /** Resting fill for a clickable list row / option. */
    @Composable
    fun rowFill(hovered: Boolean, selected: Boolean = false): Color =
        tint(rowAlpha(hovered, selected))

    /**
     * The first true branch wins, so hovered plus pressed yields ButtonPressed, 0.19.
     */
    internal fun buttonAlpha(hovered: Boolean, pressed: Boolean): Float = when {
        pressed -> ContentAlpha.ButtonPressed
        hovered -> ContentAlpha.ButtonHover
        else -> 0f
    }

    internal fun rowAlpha(hovered: Boolean, selected: Boolean): Float = when {
        selected -> ContentAlpha.RowSelected
        hovered -> ContentAlpha.RowHover
        else -> 0f
    }

    /** A `text.normal` (white-in-dark / black-in-light) at [alpha]; transparent at zero. */
    @Composable
    private fun tint(alpha: Float): Color = if (alpha == 0f) {
        // Zero alpha returns Transparent without reading the theme, so idle elements draw no fill.
        Color.Transparent
    } else {
        // copy replaces the token's alpha rather than multiplying it.
        JewelTheme.globalColors.text.normal.copy(alpha = alpha)
    }
}
