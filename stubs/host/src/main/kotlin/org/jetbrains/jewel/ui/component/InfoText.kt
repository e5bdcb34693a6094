// Stand-in for Jewel's InfoText (org.jetbrains.jewel.ui.component): text in the theme's muted info colour.
package org.jetbrains.jewel.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.jewel.foundation.theme.JewelTheme

@Composable
fun InfoText(
    text: String,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    Text(text, modifier, color = JewelTheme.globalColors.text.info, maxLines = maxLines, overflow = overflow)
}
