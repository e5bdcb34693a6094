/*
 * Collects the sticky user message's dimensions, one height fraction and a click-series timeout as
 * constants; only ActionsStripWidth is derived, from other members plus InlineIconButton.size.
 */
package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.ui.unit.dp

import com.welterex.neo.ui.foundation.theme.InlineIconButton
import com.welterex.neo.ui.foundation.theme.NeoShapes

import kotlin.time.Duration.Companion.milliseconds

internal object StickyUserMessageDefaults {
    const val ExpandedHeightFraction = 0.65f
    val ToggleClickSeriesTimeout = 150.milliseconds
    val CornerRadius = NeoShapes.Radius.Large
    val BorderWidth = 1.dp
    val TabHeight = 28.dp
    val RowHorizontalPadding = 8.dp
    val CopyButtonEndInset = 4.dp
    val ContentSpacing = 6.dp
    val IconSize = 16.dp
    val ActionButtonSize = 20.dp
    val ExpansionPadding = 8.dp
    val FadeHeight = 36.dp
    val ExpansionFadeHeight = 24.dp
    val ScrollToMessageGap = 8.dp
    val ActionGroupPadding = 2.dp
    val ActionLabelSpacing = 4.dp
    val ActionLabelEndPadding = 6.dp
    /**
     * Sums the strip's fixed parts as 4 + 2·2 + 20 + 6·2 = 40 dp, plus InlineIconButton.size, so
     * editing any of these members or that button size changes this width.
     */
    val ActionsStripWidth = CopyButtonEndInset +
        ActionGroupPadding * 2 +
        ActionButtonSize +
        InlineIconButton.size +
        ContentSpacing * 2
}
