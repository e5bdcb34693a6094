/*
 * Draws a pill-shaped switch whose white thumb slides across a rounded track as checked changes.
 * The caller owns the state: a tap only calls onCheckedChange, and the thumb moves once the new
 * value comes back in. Sizes come from ToggleSwitchStyle and colors from JewelTheme.
 */
package com.welterex.neo.ui.foundation.toggle

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.motion.Motion
import org.jetbrains.jewel.foundation.theme.JewelTheme

@Composable
fun ToggleSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    style: ToggleSwitchStyle = ToggleSwitchStyle.default,
) {
    // Thumb slides from the track's left edge to its right edge — the travel distance
    // is derived from the style.
    val travel = style.width - style.height
    // Animates toward the new end position whenever checked changes, alongside the track color
    // below.
    val thumbOffset by animateDpAsState(if (checked) travel else 0.dp, Motion.short())
    val track by animateColorAsState(trackColor(checked), Motion.short())

    // Alpha on the outer box dims the track and thumb together; toggleable reports a Switch role
    // and ignores taps while disabled.
    Box(
        modifier = modifier
            .size(style.width, style.height)
            .alpha(if (enabled) 1f else style.disabledAlpha)
            .background(track, CircleShape)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Offset runs before the padding: with the default 26×14 style, the 10dp thumb spans
        // 2–12dp when off and 14–24dp when on, keeping a 2dp gap to each edge.
        Box(
            modifier = Modifier
                .offset(x = thumbOffset)
                .padding(style.thumbInset)
                .size(style.height - style.thumbInset * 2)
                .background(Color.White, CircleShape),
        )
    }
}

@Composable
@ReadOnlyComposable
private fun trackColor(checked: Boolean): Color =
    if (checked) JewelTheme.globalColors.outlines.focused else JewelTheme.globalColors.borders.normal
