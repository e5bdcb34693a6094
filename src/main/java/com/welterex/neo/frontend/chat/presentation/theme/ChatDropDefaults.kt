/*
 * Alpha and geometry values for the overlay shown when files are dragged onto the chat. The alphas
 * are fractions from 0 to 1.
 */
package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.theme.NeoShapes

/** 文件拖放 overlay 的几何 / α 数值。 */
internal object ChatDropDefaults {

    /** drop overlay 背景 α。 */
    const val OverlayBackgroundAlpha: Float = 0.85f

    /** drop overlay 内文案 α。 */
    const val OverlayHintAlpha: Float = 0.65f

    /**
     * Overlay corner shape, taken from the shared extra-large shape.
     */
    val OverlayShape: RoundedCornerShape = NeoShapes.extraLarge

    /**
     * Padding around the overlay's content.
     */
    val OverlayPadding: Dp = 16.dp

    /** overlay 内 icon 与文案间距。 */
    val OverlayHintSpacing: Dp = 6.dp

    /** drop caret 宽度。 */
    val DropCaretWidth: Dp = 2.dp
}
