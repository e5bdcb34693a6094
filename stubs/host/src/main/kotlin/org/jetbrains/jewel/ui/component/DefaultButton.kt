// Stand-in for Jewel's DefaultButton (org.jetbrains.jewel.ui.component): the accented primary button.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.theme.defaultButtonStyle

/**
 * Unlike Jewel's, which also takes an interaction source, a style and a text style, this always
 * uses the theme's default button style.
 */
@Composable
fun DefaultButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = StyledButton(JewelTheme.defaultButtonStyle, onClick, modifier, enabled, content)
