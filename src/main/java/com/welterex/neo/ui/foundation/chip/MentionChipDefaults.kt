/*
 * Defines a mention chip's sizes, its background fills made from one accent hue at rising alpha,
 * and the width it takes for a measured label.
 */
package com.welterex.neo.ui.foundation.chip

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.theme.NeoColors

object MentionChipDefaults {

    val cornerRadius = 4.dp
    /**
     * Both sides count in width: with a 40 dp label, 4 + 10 + 40 + 1 gives 55 dp, or maxWidth if
     * that is smaller.
     */
    val horizontalPadding = 5.dp
    /** Spacing on each side outside the chip. */
    val outerSpacing = 2.dp
    /** Rounding headroom so the label is not clipped. */
    val labelSlack = 1.dp

    /** Accent hue of the chip; fills are this hue at graduated alpha. */
    private val accent = NeoColors.working
    val background = accent.copy(alpha = 0.18f)
    val hoverBackground = accent.copy(alpha = 0.30f)
    val selectedBackground = accent.copy(alpha = 0.45f)

    /** The token's full width for a measured [labelWidth], capped at
     *  [maxWidth]. */
    fun width(labelWidth: Dp, maxWidth: Dp): Dp =
        minOf(
            outerSpacing * 2 + horizontalPadding * 2 + labelWidth + labelSlack,
            maxWidth,
        )
}
