/*
 * A borderless button: a row of content (icon, label or both) on the neutral hover fill, clickable
 * as a button while enabled.
 */
package com.welterex.neo.ui.foundation.button

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.theme.InteractionFill
import com.welterex.neo.ui.foundation.theme.NeoShapes

/**
 * A clickable row with no ripple: hover and press show only through the background fill. A
 * disabled button takes no clicks and draws its content at half opacity.
 */
@Composable
fun ActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // One source is shared by clickable and the two state reads below, so the fill follows the
    // same hover and press events as the click; remember keeps it across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    // Order matters: clip comes before background so the fill takes the small rounded shape, and
    // padding comes after clickable so the 2dp margin is part of the hit area. Hover and press
    // count only while enabled.
    Row(
        modifier = modifier
            .clip(NeoShapes.small)
            .background(InteractionFill.buttonFill(enabled && hovered, enabled && pressed))
            .clickable(interactionSource, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(2.dp)
            .alpha(if (enabled) 1f else 0.5f),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
