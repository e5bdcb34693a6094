/*
 * Renders an icon-only stop action button. It passes onClick, modifier and enabled straight to
 * Jewel's IconActionButton and tints the stop icon with StopButtonDefaults.Foreground.
 */
package com.welterex.neo.ui.foundation.button

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter

import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Stop button — stop icon action button tinted with [StopButtonDefaults.Foreground].
 */
@Composable
fun StopButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The colour filter recolours the whole stop icon with that single error-red value.
    IconActionButton(
        key = AllIconsKeys.Run.Stop,
        contentDescription = null,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colorFilter = ColorFilter.tint(StopButtonDefaults.Foreground),
    )
}
