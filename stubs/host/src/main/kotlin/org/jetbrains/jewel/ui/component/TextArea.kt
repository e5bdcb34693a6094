// Stand-in for Jewel's TextArea (org.jetbrains.jewel.ui.component): a bordered multi-line field over a
// TextFieldState with a placeholder, drawn with Compose foundation.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

@Composable
fun TextArea(
    state: TextFieldState,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    placeholder: (@Composable () -> Unit)? = null,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
) {
    val focused by interactionSource.collectIsFocusedAsState()
    val colors = JewelTheme.globalColors
    val style = LocalTextStyle.current
    // This field draws no background and has no disabled colours, so enabled only stops editing,
    // while Jewel's text fields take background, border and text colours for each state from their
    // style.
    BasicTextField(
        state = state,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        interactionSource = interactionSource,
        textStyle = style.copy(color = style.color.takeOrElse { LocalContentColor.current }),
        cursorBrush = SolidColor(colors.text.normal),
        lineLimits = TextFieldLineLimits.MultiLine(),
        decorator = { inner ->
            Box(
                Modifier
                    .border(1.dp, if (focused) colors.outlines.focused else colors.borders.normal, RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 5.dp),
            ) {
                if (state.text.isEmpty()) placeholder?.invoke()
                inner()
            }
        },
    )
}
