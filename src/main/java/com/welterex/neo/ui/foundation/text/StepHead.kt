/*
 * Renders a full-width step heading: a title in the heading style and, when given, a subtitle in
 * the theme's info text color below it. Spacing and bottom padding come from StepHeadDefaults.
 * Each text is tagged from StepHeadTestTags so UI tests can find it.
 */
package com.welterex.neo.ui.foundation.text

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.welterex.neo.ui.foundation.theme.HeadingStyle

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

@Composable
fun StepHead(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(bottom = StepHeadDefaults.bottomGap),
        verticalArrangement = Arrangement.spacedBy(StepHeadDefaults.titleGap),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            style = HeadingStyle.title,
            modifier = Modifier.testTag(StepHeadTestTags.TITLE),
        )
        // An empty subtitle emits no Text at all, so no spacing gap is added and the SUBTITLE tag
        // is absent from the tree.
        if (subtitle.isNotEmpty()) {
            Text(
                text = subtitle,
                color = JewelTheme.globalColors.text.info,
                modifier = Modifier.testTag(StepHeadTestTags.SUBTITLE),
            )
        }
    }
}
