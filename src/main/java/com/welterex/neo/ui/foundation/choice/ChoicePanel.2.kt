/*
 * Lays out a paged choice panel's footer as one row: a one-line hint that takes whatever width is
 * left, then the paging and submit controls. The footer holds no page state. Its arrows only call
 * onMove with the page one step away, and the caller decides what page is current.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.button.CircleIconButton
import com.welterex.neo.ui.foundation.text.asString
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

// Footer of the choice panel: the key hint text, the previous page button,
// and either the submit button or the next page button.
@Composable
private fun ChoiceFooter(
    hint: String,
    page: Int,
    pageCount: Int,
    submit: ChoiceSubmit?,
    submitFocused: Boolean,
    onMove: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = ChoiceDefaults.optionsBlockHorizontalPadding,
                top = 0.dp,
                end = ChoiceDefaults.optionsBlockHorizontalPadding,
                bottom = ChoiceDefaults.optionsBlockVerticalPadding,
            ),
        horizontalArrangement = Arrangement.spacedBy(ChoiceDefaults.headerContentSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the hint all width the buttons leave, and ellipsizing at one line keeps
        // long hints from pushing buttons off the row.
        Text(
            text = hint,
            modifier = Modifier
                .weight(1f)
                .testTag("choice-tab-key-hint"),
            color = mutedContentColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // A single-page panel gets no arrows at all.
        if (pageCount > 1) {
            // Keying on page means a new lambda after each page change, so a click never reports a
            // stale page; on page 2 it calls onMove(1).
            val previous = remember(page, onMove) { { onMove(page - 1) } }
            // On page 0 the arrow stays visible but disabled, so onMove(-1) is never requested.
            CircleIconButton(
                AllIconsKeys.General.ArrowLeft,
                previous,
                modifier = Modifier.testTag("choice-tab-previous"),
                enabled = page > 0,
            )
        }
        // A submit button replaces the next arrow even when later pages remain.
        if (submit != null) {
            ChoiceSubmitButton(
                text = submit.label.asString(),
                enabled = submit.enabled,
                focused = submitFocused,
                onClick = submit.onClick,
            )
        } else if (page < pageCount - 1) {
            // With pageCount 3, pages 0 and 1 show this arrow; on page 2 it is omitted, not
            // disabled.
            val next = remember(page, onMove) { { onMove(page + 1) } }
            CircleIconButton(
                AllIconsKeys.General.ArrowRight,
                next,
                modifier = Modifier.testTag("choice-tab-next"),
            )
        }
    }
}
