// Stand-in for Jewel's OutlinedButton (org.jetbrains.jewel.ui.component): the plain secondary button.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

/**
 * The style is always the theme's, where Jewel's OutlinedButton also accepts a style argument.
 */
@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = StyledButton(JewelTheme.outlinedButtonStyle, onClick, modifier, enabled, content)
