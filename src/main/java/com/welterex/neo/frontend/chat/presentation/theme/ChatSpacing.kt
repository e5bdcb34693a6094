/*
 * Dp spacing and shape constants for the chat layout. Several values are built from
 * MessageBubblePadding and Related, so changing either shifts the action, content and tool run
 * insets that depend on them.
 */
package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

import com.welterex.neo.ui.foundation.card.HoverRowSurfaceDefaults
import com.welterex.neo.ui.foundation.theme.NeoShapes

object ChatSpacing {
    val Related = 4.dp
    val HeaderContent = 8.dp
    val ChatRow = 12.dp
    val ToolRowToDebug = 4.dp
    val DebugCardPadding = 12.dp
    val DebugSectionGap = 12.dp
    val SectionHeaderToContent = 8.dp
    val DebugCardInset = 12.dp
    val ContentMaxWidth = 720.dp
    val ListVerticalPadding = 8.dp
    val EstimatedRowHeight = 64.dp
    val RowFooterHeight = 20.dp

    val SubagentStripWidth = 2.dp
    val SubagentStripStartInset = 5.dp

    val MessageBubblePadding = 8.dp
    val MessageBubbleShape: RoundedCornerShape = NeoShapes.medium
    /**
     * Both action insets come to 8dp + 4dp = 12dp.
     */
    val MessageActionsStartInset = MessageBubblePadding + Related
    val MessageActionsEndInset = MessageBubblePadding + Related
    val AssistantTextStartInset = Related
    val UserBubbleHorizontalInset = MessageBubblePadding
    /**
     * A fraction of the available width, not a dp value.
     */
    const val UserBubbleMaxWidthFraction = 0.8f
    /**
     * 8dp + 4dp = 12dp, the prose start that contentColumnInset pads content columns to.
     */
    val ContentStartInset = MessageBubblePadding + AssistantTextStartInset
    // Content start inset minus the hover row's horizontal padding, so the tool run
    // column lines up with the content column.
    val ToolRunStartInset = ContentStartInset - HoverRowSurfaceDefaults.horizontalPadding
}
