// Stand-in for Jewel's `JewelTheme.linkStyle` accessor (org.jetbrains.jewel.ui.theme): link colours of the current theme.
package org.jetbrains.jewel.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalJewelTheme
import org.jetbrains.jewel.ui.component.styling.LinkColors
import org.jetbrains.jewel.ui.component.styling.LinkStyle

/**
 * Builds a new style from fixed colours on each read, where Jewel reads LocalLinkStyle.
 */
val JewelTheme.linkStyle: LinkStyle
    @Composable @ReadOnlyComposable get() {
        val dark = LocalJewelTheme.current.isDark
        return LinkStyle(
            LinkColors(
                content = if (dark) Color(0xFF548AF7) else Color(0xFF2E55A3),
                contentHovered = if (dark) Color(0xFF6E9DF8) else Color(0xFF1E3F86),
                contentPressed = if (dark) Color(0xFF3574F0) else Color(0xFF16316B),
                contentVisited = if (dark) Color(0xFF9C7BE0) else Color(0xFF6B3FA0),
                contentDisabled = if (dark) Color(0xFF6F737A) else Color(0xFFA8ADBD),
            ),
        )
    }
