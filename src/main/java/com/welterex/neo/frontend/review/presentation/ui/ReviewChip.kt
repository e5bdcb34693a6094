/*
 * Renders a clickable toolbar pill with a bulb icon and the formatted count of queued review
 * comments; the click handler and highlighted state come entirely from the caller.
 */
package com.welterex.neo.frontend.review.presentation.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welterex.neo.ui.foundation.pill.Pill
import com.welterex.neo.ui.foundation.prompt.promptToolbarIconSize
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Prompt-toolbar chip showing the number of queued review comments.
 */
@Composable
fun ReviewChip(
    count: Int,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The chip tag is added onto the caller's modifier, so tests can find the chip whatever
    // modifier is passed.
    Pill(
        onClick = onClick,
        modifier = modifier.testTag(ReviewPanelTestTags.CHIP),
        active = active,
    ) {
        // The icon has no content description because the count text beside it carries the
        // meaning.
        Icon(
            key = AllIconsKeys.Actions.RealIntentionBulb,
            contentDescription = null,
            modifier = Modifier.size(promptToolbarIconSize()),
        )
        // count is the format argument of the review.chip string, and maxLines keeps the chip to
        // one line.
        Text(stringResource("review.chip", count), maxLines = 1)
    }
}
