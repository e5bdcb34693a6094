// Stand-in for the drawing shared by Jewel's buttons (org.jetbrains.jewel.ui.component): a rounded, bordered,
// clickable row in a ButtonStyle's colours, with hover and disabled states.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.styling.ButtonStyle

@Composable
internal fun StyledButton(
    style: ButtonStyle,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    content: @Composable RowScope.() -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val colors = style.colors
    // Shape, border width, minimum size and padding are fixed numbers here, whereas Jewel reads
    // them from the style's metrics.
    val shape = RoundedCornerShape(4.dp)
    // Only the disabled and hovered states change the look here, while Jewel's buttons also draw
    // pressed and focused colours from the style.
    val background = when {
        !enabled -> colors.backgroundDisabled
        hovered -> colors.backgroundHovered
        else -> colors.background
    }
    val border = when {
        !enabled -> colors.borderDisabled
        hovered -> colors.borderHovered
        else -> colors.border
    }
    val content_ = when {
        !enabled -> colors.contentDisabled
        hovered -> colors.contentHovered
        else -> colors.content
    }
    Row(
        modifier
            .defaultMinSize(minWidth = 72.dp, minHeight = 28.dp)
            .background(background, shape)
            .border(1.dp, border, shape)
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalContentColor provides content_) { content() }
    }
}
