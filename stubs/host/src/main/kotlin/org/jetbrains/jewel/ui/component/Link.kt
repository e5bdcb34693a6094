// Stand-in for Jewel's Link (org.jetbrains.jewel.ui.component): an in-app text link that runs onClick.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextDecoration
import org.jetbrains.jewel.foundation.theme.JewelTheme

@Composable
fun Link(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Every state, disabled included, gets one colour, where Jewel's Link picks its colours per
    // state from a LinkStyle.
    Text(
        text = text,
        modifier = modifier.pointerHoverIcon(PointerIcon.Hand).clickable(enabled = enabled, onClick = onClick),
        color = JewelTheme.globalColors.outlines.focused,
        textDecoration = TextDecoration.Underline,
    )
}
