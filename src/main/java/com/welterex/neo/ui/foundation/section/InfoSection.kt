/*
 * Renders a full-width vertical block that stacks an optional title, body text, shimmering
 * progress line and caller-supplied action. Each part is shown only when it is provided. The parts
 * are separated by a fixed gap, and when every argument is null the result is an empty column.
 */
package com.welterex.neo.ui.foundation.section

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.welterex.neo.ui.foundation.text.ShimmerText
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

@Composable
fun InfoSection(
    title: String?,
    text: String?,
    modifier: Modifier = Modifier,
    progress: String? = null,
    action: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(InfoSectionDefaults.Spacing),
    ) {
        if (title != null) {
            Text(
                text = title,
                color = JewelTheme.globalColors.text.info,
                fontSize = InfoSectionDefaults.TitleSize,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (text != null) {
            Text(text = text)
        }
        // The progress text carries a tag from the shared test-tag object so UI tests can find it.
        if (progress != null) {
            ShimmerText(
                text = progress,
                modifier = Modifier.testTag(InfoSectionTestTags.PROGRESS),
            )
        }
        action?.invoke()
    }
}
