/*
 * Defines tool window paddings, prompt border and shape, header and toolbar type sizes, alphas and
 * the prompt's line limit as plain constants with no derived values.
 */
package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welterex.neo.ui.foundation.theme.NeoShapes

internal object ToolWindowDefaults {
    val ContentPadding = 8.dp
    val PromptPadding = 8.dp
    val PromptBorderWidth = 2.dp
    val PromptShape: RoundedCornerShape = NeoShapes.medium
    val ToolbarSpacing = 6.dp
    val HeaderDividerThickness = 1.dp
    val HeaderSecondaryFontSize = 12.sp
    /**
     * A size difference in sp, not a font size itself.
     */
    val ToolbarFontSizeDelta = 1.sp
    val ToolbarButtonInset = 4.dp
    const val HeaderSecondaryAlpha = 0.65f
    const val PromptPlaceholderAlpha = 0.55f
    const val PromptPillDividerAlpha = 0.30f
    const val PromptInputMaxLines = 10
}
