/*
 * Decides whether one line of text would be clipped in a slot of the given pixel width. It
 * measures the text once with the current theme text style and caches the answer until the text,
 * the width or the style changes.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.sticky

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

/**
 * 测量单行 [text] 在 [slotWidthPx] 约束下是否真的会被截断：用
 * [androidx.compose.ui.text.TextMeasurer] 量一次，命中 [TextLayoutResult.hasVisualOverflow] 即说明溢出。
 */
@Composable
fun rememberOverflowsSingleLine(text: String, slotWidthPx: Int): Boolean {
    val measurer = rememberTextMeasurer()
    val style = LocalTextStyle.current
    return remember(text, slotWidthPx, style) {
        // The width is forced to at least 1 px, so a zero or negative slot still builds valid
        // constraints. Because soft wrap is off, any text wider than the slot reports overflow.
        measurer
            .measure(
                text = AnnotatedString(text), style = style, overflow = TextOverflow.Clip,
                softWrap = false, maxLines = 1, constraints = Constraints(maxWidth = slotWidthPx.coerceAtLeast(1)),
            )
            .hasVisualOverflow
    }
}
