/*
 * Sizing and styling constants for chat images; the action metrics derive from ChatSpacing, so
 * changing its spacing moves them too.
 */
package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

import com.welterex.neo.ui.foundation.theme.NeoShapes

object ChatImageDefaults {
    val MaxHeight = 320.dp
    val Shape: RoundedCornerShape = NeoShapes.medium
    val PlaceholderHeight = 120.dp
    val PlaceholderWidth = 160.dp
    /**
     * Works out to 12dp minus 8dp, so 4dp.
     */
    val ActionsInset = ChatSpacing.MessageActionsEndInset - ChatSpacing.MessageBubblePadding
    val ActionsShape: RoundedCornerShape = NeoShapes.small
    val ButtonSize = ChatSpacing.RowFooterHeight
    /**
     * One 20dp button plus a 4dp inset on each side: 28dp.
     */
    val MinBlockHeight = ButtonSize + (ActionsInset * 2)
    /**
     * Two 20dp buttons, a 4dp gap and both insets: 40 + 4 + 8 = 52dp.
     */
    val MinBlockWidth = (ButtonSize * 2) + ChatSpacing.Related + (ActionsInset * 2)
    val IconSize = 16.dp
    const val IconAlpha = 0.55f
}
