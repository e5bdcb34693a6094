/*
 * Renders the current page of a multi-question choice panel, picked by progress.position, with
 * optional question tabs, a scrolling body, a skip control and a footer. Key presses are matched
 * by commandFor against a ChoiceKeyContext snapshot, and ChoiceKeyActions carries out the command.
 * The focused row, text-entry mode and options offset are mutable holders shared with
 * ChoiceQuestionBody. Holders keyed on position start fresh on every page change, while inText and
 * hasFocus carry over.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.SubcomposeSlotReusePolicy
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.button.ActionButton
import com.welterex.neo.ui.foundation.button.CircleIconButton
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.rawText
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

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
    val focusedRow = remember(position) { mutableIntStateOf(NO_ROW) }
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
    val rows = ChoiceRows(question = question, hasSubmit = shownSubmit != null)
    val context = ChoiceKeyContext(
        rows = rows,
        focusedRow = focusedRow.intValue,
        position = position,
        pageCount = if (tabbed) pages.size else 1,
        multiSelect = question.selection == ChoiceSelection.Multiple,
        inText = inText.value,
    )
    val actions = ChoiceKeyActions(
        question = question,
        callbacks = callbacks,
        submit = submit,
        skip = skip,
        panelFocus = panelFocus,
        freeTextFocus = freeTextFocus,
        focusRow = { focusedRow.intValue = it },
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
                val command = context.commandFor(event)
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
                    position = position,
                    onMove = callbacks.onMove,
                    modifier = Modifier.weight(1f),
                )
                // In tabbed mode skip sits beside the tabs; the body also receives it as skipAll.
                skip?.let { ChoiceSkipButton(it) }
            }
        }
        ChoiceScrollViewport(
            scroll = scroll,
            optionsTop = { optionsTop.intValue },
            jumpLabel = labels.jumpToOptions.asString(),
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
                    multiQuestion = tabbed,
                    multiSelect = question.selection == ChoiceSelection.Multiple,
                    typing = inText.value,
                ).orEmpty(),
                page = position,
                pageCount = if (tabbed) pages.size else 1,
                submit = shownSubmit,
                submitFocused = focusedRow.intValue == rows.submit,
                onMove = callbacks.onMove,
            )
        }
    }
}

/*
 * Lays out a paged choice panel's footer as one row: a one-line hint that takes whatever width is
 * left, then the paging and submit controls. The footer holds no page state. Its arrows only call
 * onMove with the page one step away, and the caller decides what page is current.
 */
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
                bottom = ChoiceDefaults.OptionsBlockVerticalPadding,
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
                label = submit.label.asString(),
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

/*
 * Fills the width with a clipped SubcomposeLayout and hands measuring to measureTallestPages,
 * passing the pages, the page and content composables and a remembered height state. That state
 * starts null and is recreated whenever the pages, density or text style change, so a height found
 * for one set of inputs is never reused for another.
 */
@Composable
private fun TallestPageLayout(
    pages: ImmutableList<ChoicePage>,
    page: @Composable (index: Int) -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val style = LocalTextStyle.current
    // Reset the measured height whenever the pages, density or text style change.
    val measured = remember(pages, density, style) { mutableStateOf<TallestPageHeight?>(null) }

    val knownTallest = measured.value
    // A reuse policy of zero keeps no disposed slots for later reuse.
    val state = remember { SubcomposeLayoutState(SubcomposeSlotReusePolicy(0)) }
    // Keep the pages from drawing outside the panel.
    val modifier = Modifier
        .fillMaxWidth()
        .clipToBounds()
    // Keyed on the current height, so each change to the state builds a new policy lambda and the
    // layout measures again with that value.
    val measurePolicy: SubcomposeMeasureScope.(Constraints) -> MeasureResult =
        remember(knownTallest, pages, page, content, measured) {
            { constraints ->
                measureTallestPages(knownTallest, content, pages, page, measured, this, constraints)
            }
        }
    SubcomposeLayout(state, modifier = modifier, measurePolicy = measurePolicy)
}

/*
 * Renders one page of a choice prompt: an optional heading and detail, a divider, then a padded
 * column of option buttons and an optional free-text entry. Which options look selected, and the
 * typing state, come from the draft. Every user action goes out through the callbacks object and
 * is not handled here. When keys are given, their focused row index picks which option or
 * free-text row shows focus. The top of the options block within the page is reported to the caller each
 * time it is placed.
 */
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
        if (page.detail.isNotEmpty()) ChoiceDetail(text = page.detail, labels = labels)
        RowDivider()
        // Reports where the options block starts once it is placed.
        val placeOptionsBlock = remember(onOptionsTopChange) {
            { coords: LayoutCoordinates -> optionsTopChanged(onOptionsTopChange, coords) }
        }
        // onPlaced comes before padding in the chain, so the reported y is the block's outer top,
        // above its vertical padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onPlaced(placeOptionsBlock)
                .padding(
                    PaddingValues(
                        horizontal = ChoiceDefaults.optionsBlockHorizontalPadding,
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
                    chosen = option.id in draft.chosenOptionIds,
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
                    text = rawText(draft.text),
                    onStartTyping = callbacks.onStartTyping,
                    onTextChange = callbacks.onTextChange,
                    onSubmit = callbacks.onSubmitText,
                    focused = keys != null && keys.focusedRow == keys.rows.freeText,
                    focusRequester = keys?.freeTextFocus ?: remember { FocusRequester() },
                    onFocusChange = keys?.onFreeTextFocus ?: remember { { _: Boolean -> } },
                )
            }
        }
    }
}

/*
 * Builds the pieces of a choice page's header area: a heading row that can carry a skip button at
 * its end, and a thin divider. Every size comes from ChoiceDefaults, and every string is a UiText
 * resolved at composition.
 */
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

/*
 * Renders the question pages inside a slide animation and supplies helpers for the slide offsets.
 * AnimatedContent switches on the position, and each page is keyed by its question id. The caller
 * owns the mutable states. The focused row is read into the page keys, while the options top and
 * the in-text flag are written back through lambdas that the live page calls.
 */
/**
 * Lays out the paged question body.
 *
 * [TallestPageLayout] measures every page and reserves the tallest body
 * height. Only the page at [position] gets the draft, callbacks and keys;
 * the other pages are shown with their labels only.
 */
@Composable
private fun ChoiceQuestionBody(
    pages: ImmutableList<ChoicePage>,
    labels: ChoiceLabels,
    position: Int,
    draft: ChoiceDraft,
    callbacks: ChoiceCallbacks,
    skipAll: ChoiceSkip?,
    rows: ChoiceRows,
    freeTextFocus: FocusRequester,
    optionsTop: MutableIntState,
    tabbed: Boolean,
    focusedRow: MutableIntState,
    inText: MutableState<Boolean>,
) = TallestPageLayout(
    pages = pages,
    page = { index -> ChoicePageBody(pages[index], labels) },
    content = {
        AnimatedContent(
            targetState = position,
            transitionSpec = { pageTransition(targetState > initialState) },
            contentAlignment = Alignment.TopStart,
        ) { shown ->
            key(pages[shown].question.id) {
                // While a slide is running, the outgoing page is still composed. Because its shown
                // index differs from position, it renders with labels only, so just one page at a
                // time holds the focus requester and writes to the shared states.
                if (shown == position) ChoicePageBody(
                    pages[shown],
                    labels,
                    draft,
                    callbacks,
                    // The skip action is only handed to the page when not tabbed.
                    skipAll.takeUnless { tabbed },
                    ChoicePageKeys(
                        focusedRow.intValue,
                        rows,
                        freeTextFocus,
                        { inText.value = it },
                    ),
                    { optionsTop.intValue = it },
                ) else ChoicePageBody(pages[shown], labels)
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

/*
 * Lays out a choice panel whose content keeps a steady minimum height. Every page is subcomposed
 * out of sight at the current maximum width, and the tallest height is cached in shared state
 * keyed by that width. The content is then measured with that height as its floor. Small helpers
 * draw a muted skip label, report the top offset of the options, and give callbacks that do
 * nothing.
 */
// Measures every page once per width, remembers the tallest height and reserves it
// (capped at the panel maximum) as the minimum height of the content.
private fun measureTallestPages(
    known: TallestPageHeight?,
    content: @Composable () -> Unit,
    pages: ImmutableList<ChoicePage>,
    page: @Composable (Int) -> Unit,
    measured: MutableState<TallestPageHeight?>,
    scope: SubcomposeMeasureScope,
    constraints: Constraints,
): MeasureResult {
    // Pages get no minimum height, so each reports its natural height and is not stretched to the
    // incoming floor.
    val pageConstraints = constraints.copy(minHeight = 0)
    // The cache is reused only at a matching width: a cached (400, 320) at maxWidth 400 skips page
    // subcomposition, while maxWidth 360 measures again. An empty page list makes maxOf throw.
    val tallest =
        known?.takeIf { it.width == constraints.maxWidth }?.height ?: scope
            .subcompose(constraints.maxWidth) {
                // Semantics are cleared so these measuring copies stay out of the accessibility
                // tree.
                pages.indices.forEach { index ->
                    Box(modifier = Modifier.clearAndSetSemantics {}) {
                        page(index)
                    }
                }
            }.maxOf { it.measure(pageConstraints).height }
                .also {
                    // Keeps the height so later passes at the same width skip page subcomposition.
                    measured.value = TallestPageHeight(constraints.maxWidth, it)
                }
    // The floor is min(tallest, panel cap) kept within the incoming range: tallest 500, cap 400
    // and range 0..600 give 400.
    val placeables =
        scope
            .subcompose(TallestPageSlot.Content, content)
            .map { measurable ->
                measurable.measure(
                    constraints.copy(
                        minHeight =
                            minOf(tallest, scope.run { ChoiceDefaults.panelMaxHeight.roundToPx() })
                                .coerceIn(constraints.minHeight, constraints.maxHeight),
                    ),
                )
            }
    // With no content, the width falls back to minWidth and the height to 0.
    val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
    val height = placeables.maxOfOrNull { it.height } ?: 0
    // All content pieces sit stacked at the origin.
    return scope.layout(width, height) {
        placeables.forEach { placeable ->
            placeable.place(0, 0)
        }
    }
}

@Composable
private fun RowScope.ChoiceSkipLabel(skip: ChoiceSkip) {
    Text(
        text = skip.label.asString(),
        modifier = Modifier.padding(horizontal = ChoiceDefaults.headerContentSpacing),
        color = mutedContentColor,
    )
}

/**
 * These take an argument and ignore it, for slots that need a callback.
 */
private fun noopText(text: String) = Unit

private fun noopInt(value: Int) = Unit

private fun noopBoolean(value: Boolean) = Unit

private fun optionsTopChanged(
    onOptionsTopChange: (Int) -> Unit,
    coordinates: LayoutCoordinates,
) {
    // The y offset relative to the parent is cut to whole pixels.
    onOptionsTopChange(coordinates.positionInParent().y.toInt())
}
