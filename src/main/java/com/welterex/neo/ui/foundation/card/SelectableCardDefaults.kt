/*
 * Holds the fixed sizes, text size, fact limit, column weight and alpha fractions for drawing a
 * selectable card, so each value is set in one place.
 */
package com.welterex.neo.ui.foundation.card

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welterex.neo.ui.foundation.theme.NeoShapes

object SelectableCardDefaults {

    // Card chrome.
    val shape = NeoShapes.medium
    val borderWidth = 1.dp
    /**
     * Replaces the 1 dp border when the card is selected, doubling its width.
     */
    val selectedBorderWidth = 2.dp
    val horizontalPadding = 12.dp
    val verticalPadding = 10.dp
    /** Gap between name, badges, progress, and the facts group. */
    val spacing = 6.dp

    /** Gap between badges. */
    val badgeRowSpacing = 2.dp

    // Fact lines.
    val factSize = 12.sp
    /** Maximum number of facts on a card. */
    const val MaxFacts = 3

    /** Side-by-side split: gap between the data column and the aside. */
    val columnGap = 12.dp
    /** Relative width share of the aside (trailing) column. */
    const val TRAILING_WEIGHT = 0.6f
    /** Icon circle behind a fact icon. */
    val factIconCircle = 20.dp
    /** Icon glyph edge within the circle. */
    val factIconSize = 12.dp
    /** Gap between a fact icon and its text. */
    val factIconGap = 8.dp
    /**
     * Alpha fractions from 0 to 1: 0.12 gives faint fills, while dividers and disabled content
     * keep half their opacity.
     */
    const val FactIconFillAlpha = 0.12f
    const val AccentFillAlpha = 0.12f
    const val AccentBorderAlpha = 0.55f
    const val DividerAlpha = 0.5f
    const val DisabledAlpha = 0.5f
}
