/*
 * Draws the header row of a choice tab from the current question and the expanded flag. When
 * collapsed, it shows the question's icon and a one-line headline, and when expanded it shows
 * neither. A chevron is always drawn at the trailing edge. BoxWithConstraints measures the width
 * the row is given so the headline can be dropped on narrow rows. A weighted headline or spacer
 * takes the leftover width so the chevron stays pinned to the end.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.ui.foundation.disclosure.DisclosureTabDefaults
import com.welterex.neo.ui.foundation.text.asString
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The function keeps no state of its own, so the caller must recompose it with a new expanded
 * value for the row to change.
 */
@Composable
internal fun ChoiceTabRow(
    current: ChoiceQuestion,
    expanded: Boolean,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // The headline is only shown when the row is at least as wide as the disclosure tab's title threshold.
        val showTitle = maxWidth >= DisclosureTabDefaults.titleMinWidth
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = ChoiceDefaults.rowHorizontalPadding)
                    .testTag(ChoiceTestTags.ROW),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While expanded, the leading icon and its spacer are left out entirely, so nothing
            // sits before the weighted part of the row.
            if (!expanded) {
                // Fixing the box to iconSize keeps the leading column the same width whatever the
                // icon's own bounds are.
                Box(
                    modifier = Modifier.width(ChoiceDefaults.iconSize),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        current.icon,
                        contentDescription = null,
                        modifier =
                            Modifier
                                .size(ChoiceDefaults.iconSize)
                                .testTag(ChoiceTestTags.ICON),
                    )
                }
                Spacer(Modifier.width(ChoiceDefaults.headerContentSpacing))
            }
            // Both conditions must hold, so an expanded row takes the else branch even when it is
            // wide enough for the title.
            if (showTitle && !expanded) {
                BasicText(
                    text = current.headline.asString(),
                    modifier = Modifier.weight(1f),
                    style = LocalTextStyle.current,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(ChoiceDefaults.headerContentSpacing))
            } else {
                // With no headline, this weighted spacer fills the gap so the chevron still lands
                // at the trailing edge.
                Spacer(Modifier.weight(1f))
            }
            // The chevron points up while expanded and down while collapsed, and it has no content
            // description.
            Icon(
                if (expanded) AllIconsKeys.General.ChevronUp else AllIconsKeys.General.ChevronDown,
                contentDescription = null,
                modifier =
                    Modifier
                        .size(ChoiceDefaults.iconSize)
                        .testTag(ChoiceTestTags.CHEVRON),
            )
        }
    }
}
