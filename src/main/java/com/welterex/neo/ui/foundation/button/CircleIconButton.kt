/*
 * Draws a circular, icon-only button styled from Jewel's button styles. The highlighted flag picks
 * the default style over the outlined one. Hover is true if the caller's flag is set or if the
 * pointer is tracked as hovering through the button's own interaction source. The palette, the
 * extra interaction fill and the border all follow that combined state. Enabled gates the click,
 * and highlighted is exposed as the selected semantics.
 */
package com.welterex.neo.ui.foundation.button

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.welterex.neo.ui.foundation.theme.InteractionFill
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.theme.defaultButtonStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

@Composable
fun CircleIconButton(
    icon: IconKey,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    highlighted: Boolean = false,
    hovered: Boolean = false,
    size: Dp = CircleIconButtonDefaults.size,
) {
    // Remembered so the same source lasts across recompositions; it feeds both the hover tracking
    // below and clickable, which reports hover into it.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val buttonColors = if (highlighted) JewelTheme.defaultButtonStyle.colors else JewelTheme.outlinedButtonStyle.colors
    // Either hover source is enough, so a caller can show the hover look without the pointer being
    // over the button.
    val colors = buttonColors.paletteFor(enabled, hovered || isHovered)
    // The interaction fill turns on only when the button is enabled as well as hovered.
    val isInteractive = enabled && (hovered || isHovered)

    // The style background is drawn first and the interaction fill is layered over it. Indication
    // is null, so these fills are the only visual feedback.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(colors.background, CircleShape)
            .background(InteractionFill.buttonFill(isInteractive), CircleShape)
            .border(CircleIconButtonDefaults.borderThickness, colors.border, CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { this.selected = highlighted },
        contentAlignment = Alignment.Center,
    ) {
        // The palette's content colour tints the icon, so it changes with the enabled and hover
        // state like the border does.
        Icon(
            key = icon,
            contentDescription = null,
            modifier = Modifier.size(CircleIconButtonDefaults.iconSize),
            colorFilter = ColorFilter.tint(colors.content),
        )
    }
}
