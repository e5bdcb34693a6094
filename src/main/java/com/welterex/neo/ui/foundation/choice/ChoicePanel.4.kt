/*
 * Renders one page of a choice prompt: an optional heading and detail, a divider, then a padded
 * column of option buttons and an optional free-text entry. Which options look selected, and the
 * typing state, come from the draft. Every user action goes out through the callbacks object and
 * is not handled here. When keys are given, their focused row index picks which option or
 * free-text row shows focus. The window top of the options block is reported to the caller each
 * time it is placed.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInWindow
import com.welterex.neo.ui.foundation.text.rawText

@Composable
private fun ChoicePageBody(
    page: ChoicePage,
    labels: ChoiceLabels,
    draft: ChoiceDraft = ChoiceDraft(),
    callbacks: ChoiceCallbacks = ChoiceCallbacks(onSelect = {}),
    skip: ChoiceSkip? = null,
    keys: ChoicePageKeys? = null,
    onOptionsTopChange: (Int) -> Unit = {},
) {
    val question = page.question
    Column(modifier = Modifier.fillMaxWidth()) {
        // The heading gets end padding only when the detail is empty, because then the divider
        // follows it directly.
        page.heading?.let { ChoiceHeading(heading = it, skip = skip, endPadding = page.detail.isEmpty()) }
        if (page.detail.isNotEmpty()) ChoiceDetail(detail = page.detail, labels = labels)
        RowDivider()
        // Reports where the options block starts once it is placed.
        val placeOptionsBlock = remember(onOptionsTopChange) {
            { coords: LayoutCoordinates -> onOptionsTopChange(coords.positionInWindow().y.toInt()) }
        }
        // onPlaced comes before padding in the chain, so the reported y is the block's outer top,
        // above its vertical padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onPlaced(placeOptionsBlock)
                .padding(
                    PaddingValues(
                        horizontal = ChoiceDefaults.OptionsBlockHorizontalPadding,
                        vertical = ChoiceDefaults.OptionsBlockVerticalPadding,
                    ),
                ),
            verticalArrangement = Arrangement.spacedBy(ChoiceDefaults.OptionSpacing),
        ) {
            // Row indices match option indices, so a focusedRow of 0 highlights the first option.
            // With no keys, null never equals i, so no option shows focus.
            question.options.forEachIndexed { i, option ->
                ChoiceOptionButton(
                    option = option,
                    question = question,
                    selected = option.id in draft.chosenOptionIds,
                    focused = keys?.focusedRow == i,
                    onClick = remember(callbacks, option) { { callbacks.onSelect(option.id) } },
                )
            }
            // Without keys, a remembered FocusRequester and a no-op focus listener fill in, so the
            // free-text field always receives non-null values.
            question.freeText?.let { free ->
                ChoiceFreeTextOption(
                    freeText = free,
                    typing = draft.typing,
                    text = draft.text.rawText(),
                    onStartTyping = callbacks.onStartTyping,
                    onTextChange = callbacks.onTextChange,
                    onSubmit = callbacks.onSubmitText,
                    focused = keys != null && keys.focusedRow == keys.rows.freeText,
                    focusRequester = keys?.freeTextFocus ?: remember { FocusRequester() },
                    onFocusChanged = keys?.onFreeTextFocus ?: remember { { _: Boolean -> } },
                )
            }
        }
    }
}
