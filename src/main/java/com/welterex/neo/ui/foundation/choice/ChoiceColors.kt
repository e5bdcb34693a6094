/*
 * Derives a dimmed text color from the current content color at each read, so it follows the
 * surrounding theme.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.foundation.theme.LocalContentColor

/**
 * Dimmed, theme-adaptive text color: the current content color at reduced alpha.
 */
val mutedContentColor: Color
    @Composable get() = LocalContentColor.current.copy(alpha = 0.55f)
