// Stand-in for Jewel's Swing bridge panel (org.jetbrains.jewel.bridge): Compose's ComposePanel with the Jewel theme
// provided, dark or light after the Swing look and feel's panel background. As in the IDE, the panel is sized by
// the tool window, page or dialog that holds it, not by its content: it asks a fixed preferred size (which
// [config] may change), since content such as a lazy list can't measure itself without bounds.
package org.jetbrains.jewel.bridge

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel
import java.awt.Dimension
import javax.swing.UIManager
import org.jetbrains.jewel.foundation.theme.ProvideJewelTheme
import org.jetbrains.jewel.foundation.theme.ThemeDefinition

private fun swingIsDark(): Boolean {
    val background = UIManager.getColor("Panel.background") ?: return false
    val luminance = (0.299 * background.red + 0.587 * background.green + 0.114 * background.blue) / 255
    return luminance < 0.5
}

fun JewelComposePanel(
    config: ComposePanel.() -> Unit = {},
    content: @Composable () -> Unit,
): ComposePanel {
    val theme = ThemeDefinition.of(isDark = swingIsDark())
    return ComposePanel().apply {
        preferredSize = Dimension(560, 640)
        config()
        setContent { ProvideJewelTheme(theme, content) }
    }
}
