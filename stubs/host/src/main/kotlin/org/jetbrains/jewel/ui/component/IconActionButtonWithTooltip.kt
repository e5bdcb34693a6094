// Stand-in for Jewel's IconActionButton overload with a tooltip (org.jetbrains.jewel.ui.component): the plain
// icon button shown inside a Tooltip (the tooltip's content is also the word of a placeholder without a description).
package org.jetbrains.jewel.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import org.jetbrains.jewel.ui.icon.IconKey

@Composable
fun IconActionButton(
    key: IconKey,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    focusable: Boolean = true,
    colorFilter: ColorFilter? = null,
    iconModifier: Modifier = Modifier,
    tooltip: @Composable () -> Unit,
) {
    Tooltip(tooltip) {
        IconActionButtonWithWord(key, contentDescription, onClick, modifier, enabled, focusable, colorFilter, iconModifier, tooltip)
    }
}
