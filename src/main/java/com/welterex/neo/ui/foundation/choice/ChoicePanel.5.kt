/*
 * Builds the pieces of a choice page's header area: a heading row that can carry a skip button at
 * its end, and a thin divider. Every size comes from ChoiceDefaults, and every string is a UiText
 * resolved at composition.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.button.ActionButton
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.asString
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

/** Heading row of a choice page; leaves room at the end for the skip button when there is one. */
@Composable
private fun ChoiceHeading(heading: UiText, skip: ChoiceSkip?, endPadding: Boolean) {
    // The end padding switches to titleLineEndPadding only when a skip button is shown. Bottom
    // padding is added only when endPadding is true; for example, with no skip and endPadding
    // false, both sides get optionsBlockHorizontalPadding and the bottom gets 0.dp.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .padding(
                    start = ChoiceDefaults.optionsBlockHorizontalPadding,
                    top = ChoiceDefaults.headerVerticalPadding,
                    end =
                        if (skip != null) ChoiceDefaults.titleLineEndPadding
                        else ChoiceDefaults.optionsBlockHorizontalPadding,
                    bottom = if (endPadding) ChoiceDefaults.headerVerticalPadding else 0.dp,
                ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 1f weight lets the text take all leftover width, which pushes the skip button to the
        // row's end.
        Text(text = heading.asString(), modifier = Modifier.weight(1f))
        if (skip != null) {
            ChoiceSkipButton(skip)
        }
    }
}

@Composable
private fun ChoiceSkipButton(skip: ChoiceSkip) {
    // UI tests find the button by this test tag. Its click handler and label both come from the
    // given ChoiceSkip.
    ActionButton(onClick = skip.onClick, modifier = Modifier.testTag("choice-tab-skip")) {
        Text(skip.label.asString())
    }
}

/** Thin full-width line in the theme's border color at half opacity. */
@Composable
private fun RowDivider() {
    // The Spacer has no content, so its height and background alone draw the line.
    Spacer(
        Modifier.fillMaxWidth()
            .height(ChoiceDefaults.dividerThickness)
            .background(
                JewelTheme.globalColors.borders.normal.copy(alpha = 0.5f)
            ),
    )
}
