/*
 * Renders the question pages inside a slide animation and supplies helpers for the slide offsets.
 * AnimatedContent switches on the position, and each page is keyed by its question id. The caller
 * owns the mutable states. The focused row is read into the page keys, while the options top and
 * the in-text flag are written back through lambdas that the live page calls.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import kotlinx.collections.immutable.ImmutableList

/**
 * Lays out the paged question body.
 *
 * [TallestPageLayout] measures every page and reserves the tallest body
 * height. Only the page at [position] gets the draft, callbacks and keys;
 * the other pages are shown with their labels only.
 */
@Composable
private fun choicePanelPages(
    pages: ImmutableList<ChoicePage>,
    choiceLabels: ChoiceLabels,
    position: Int,
    freeText: ChoiceDraft,
    callbacks: ChoiceCallbacks,
    skip: ChoiceSkip,
    currentQuestionRows: ChoiceRows,
    focusRequester: FocusRequester,
    optionsTopState: MutableIntState,
    tabbed: Boolean,
    focusedRowState: MutableIntState,
    inTextState: MutableState<Boolean>,
) = TallestPageLayout(
    pages = pages,
    page = { index -> ChoicePageBody(pages[index], choiceLabels) },
    content = {
        AnimatedContent(
            targetState = position,
            transitionSpec = { choicePanelTransition(this) },
            contentAlignment = Alignment.TopStart,
        ) { shown ->
            key(pages[shown].question.id) {
                // While a slide is running, the outgoing page is still composed. Because its shown
                // index differs from position, it renders with labels only, so just one page at a
                // time holds the focus requester and writes to the shared states.
                if (shown == position) ChoicePageBody(
                    pages[shown],
                    choiceLabels,
                    freeText,
                    callbacks,
                    // The skip action is only handed to the page when not tabbed.
                    skip.takeUnless { tabbed },
                    ChoicePageKeys(
                        focusedRowState.intValue,
                        currentQuestionRows,
                        focusRequester,
                        { inTextState.value = it },
                    ),
                    { optionsTopState.intValue = it },
                ) else ChoicePageBody(pages[shown], choiceLabels)
            }
        }
    },
)

/** Horizontal slide offsets for the page transition. */
private fun SlideOffset(
    dir: Int,
    width: Int,
): Int = dir * width

/**
 * This is the negation of SlideOffset. With a direction of 1 and a width of 300, SlideOffset gives
 * 300 and this gives -300.
 */
private fun SlideOffsetOut(
    dir: Int,
    width: Int,
): Int = -dir * width
