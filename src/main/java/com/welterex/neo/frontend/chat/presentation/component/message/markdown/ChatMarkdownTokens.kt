/*
 * Holds the fixed sizes, paddings, shapes and alpha values used to draw chat markdown: headings,
 * inline code, code blocks, tables and the spacing between blocks. Nested objects group the values
 * by element. Some values are built from others, so changing a base value also shifts the values
 * derived from it.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welterex.neo.frontend.chat.presentation.theme.ChatSpacing
import com.welterex.neo.ui.foundation.theme.NeoShapes

object ChatMarkdownTokens {

    val BorderWidth = 1.dp

    object Text {
        val HeadingH1Size = 18.sp
        val HeadingH2Size = 16.sp
        val HeadingH3Size = 14.sp
        const val InlineCodeBackgroundAlpha = 0.12f

        const val HeadingLineHeightRatio = 1.25f
    }

    object CodeBlock {
        val Shape = NeoShapes.medium
        val ContentPadding = 12.dp
        /**
         * Applies ContentPadding to all four sides, so editing ContentPadding changes this padding
         * too.
         */
        val Padding = PaddingValues(ContentPadding)

        /** 消息操作区右缩进减去气泡内边距。 */
        val CopyButtonInset = ChatSpacing.MessageActionsEndInset - ChatSpacing.MessageBubblePadding
    }

    object Table {
        val Shape = NeoShapes.medium
        val CellHorizontalPadding = 10.dp
        val CellVerticalPadding = 5.dp
        val MaxCellWidth = 320.dp
        /**
         * Combines the two cell paddings: 10 dp on the left and right, 5 dp on the top and bottom.
         */
        val CellPadding =
            PaddingValues(
                horizontal = CellHorizontalPadding,
                vertical = CellVerticalPadding,
            )
        const val StripeAlpha = 0.12f
    }

    val BlockVerticalSpacing = 8.dp
    val ListItemVerticalSpacing = 1.dp
}
