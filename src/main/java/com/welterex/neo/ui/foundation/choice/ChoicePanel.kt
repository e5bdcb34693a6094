/*
 * Renders the current page of a multi-question choice panel, picked by progress.position, with
 * optional question tabs, a scrolling body, a skip control and a footer. Key presses are matched
 * by commandFor against a ChoiceKeyContext snapshot, and ChoiceKeyActions carries out the command.
 * The focused row, text-entry mode and options offset are mutable holders shared with
 * ChoiceQuestionBody. Holders keyed on position start fresh on every page change, while inText and
 * hasFocus carry over.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import com.welterex.neo.ui.foundation.text.asString
import kotlinx.collections.immutable.ImmutableList

// The top-level composable that lays out the question tabs, the scrollable
// options, the skip control and the footer.
@Composable
fun ChoicePanel(
    pages: ImmutableList<ChoicePage>,
    progress: ChoiceProgress,
    draft: ChoiceDraft,
    callbacks: ChoiceCallbacks,
    labels: ChoiceLabels,
    submit: ChoiceSubmit?,
    skip: ChoiceSkip?,
    modifier: Modifier = Modifier,
) {
    val position = progress.position
    // Requires a non-empty pages list and a position within its indices, or the lookup throws.
    val question = pages[position].question
    val immediate = question.selection == ChoiceSelection.Immediate
    // For example, three Multiple pages give tabs and a page count of 3, while an Immediate
    // question never shows tabs and counts as a single page.
    val tabbed = !immediate && pages.size > 1
    // With three pages, submit is kept only at position 2 and is null elsewhere, so the rows and
    // the footer leave out the submit row.
    val shownSubmit = submit.takeIf { position == pages.lastIndex }
    val scroll = rememberScrollState()
    // Each page gets a fresh holder starting at Int.MAX_VALUE, and the viewport reads it lazily
    // through the top lambda.
    val optionsTop = remember(position) { mutableIntStateOf(Int.MAX_VALUE) }
    // -1 means no row is focused; onMove writes the new row index here.
    val focusedRow = remember(position) { mutableIntStateOf(-1) }
    val inText = remember { mutableStateOf(false) }
    val hasFocus = remember { mutableStateOf(false) }
    val panelFocus = remember { FocusRequester() }
    val freeTextFocus = remember(position) { FocusRequester() }
    // The id list is compared by content, so a new pages instance with the same ids does not
    // refocus the panel.
    val batch = remember(pages) { pages.map { it.question.id } }
    // Returns the shared scroll state to the top whenever the page changes.
    LaunchedEffect(position) { scroll.scrollTo(0) }
    LaunchedEffect(batch) { if (!immediate) panelFocus.requestFocus() }
    // Rows and key context are rebuilt on each recomposition, so the key handler always sees the
    // current page, focus and text mode.
    val rows = ChoiceRows(question = question, submitActive = shownSubmit != null)
    val context = ChoiceKeyContext(
        rows = rows,
        focusedRow = focusedRow.intValue,
        position = position,
        pageCount = if (tabbed) pages.size else 1,
        multiple = question.selection == ChoiceSelection.Multiple,
        inText = inText.value,
    )
    val actions = ChoiceKeyActions(
        question = question,
        callbacks = callbacks,
        submit = submit,
        skip = skip,
        panelFocus = panelFocus,
        freeText = freeTextFocus,
        onMove = { focusedRow.intValue = it },
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { hasFocus.value = it.hasFocus }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed = false lets this catch presses that children have already
                    // consumed.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // A press while the panel is unfocused only takes focus; a press while focused
                    // passes through untouched.
                    if (!hasFocus.value) {
                        down.consume()
                        panelFocus.requestFocus()
                    }
                }
            }
            .onPreviewKeyEvent { event ->
                val command = commandFor(context, event)
                // Returning true keeps the key from reaching focused children such as the
                // free-text field; unmatched keys, or commands that run declines, fall through.
                command != null && actions.run(command, rows)
            }
            .focusRequester(panelFocus)
            .focusable()
            .testTag("choice-tab-question"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (tabbed) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = ChoiceDefaults.titleLineEndPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChoiceQuestionTabs(
                    pages = pages,
                    answered = progress.answered,
                    current = position,
                    onGoTo = callbacks.onMove,
                    modifier = Modifier.weight(1f),
                )
                // In tabbed mode skip sits beside the tabs; the body also receives it as skipAll.
                skip?.let { ChoiceSkipButton(it) }
            }
        }
        ChoiceScrollViewport(
            state = scroll,
            top = { optionsTop.intValue },
            label = labels.jumpToOptions.asString(),
        ) {
            ChoiceQuestionBody(
                pages = pages,
                labels = labels,
                position = position,
                draft = draft,
                callbacks = callbacks,
                skipAll = skip,
                rows = rows,
                freeTextFocus = freeTextFocus,
                optionsTop = optionsTop,
                tabbed = tabbed,
                focusedRow = focusedRow,
                inText = inText,
            )
        }
        // Immediate questions have no footer, and the hint is empty when labels.keys is null.
        if (!immediate) {
            ChoiceFooter(
                hint = labels.keys?.hint(
                    tabbed = tabbed,
                    multi = question.selection == ChoiceSelection.Multiple,
                    inText = inText.value,
                ).orEmpty(),
                position = position,
                pageCount = if (tabbed) pages.size else 1,
                submit = shownSubmit,
                submitFocused = focusedRow.intValue == rows.submit,
                onMove = callbacks.onMove,
            )
        }
    }
}
