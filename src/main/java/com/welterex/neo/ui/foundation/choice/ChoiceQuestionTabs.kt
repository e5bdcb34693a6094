/*
 * Draws a horizontally scrolling row of tabs, one per page, and hands layout and selection to
 * DividedTabs, using page indices as its items. Each tab shows a status dot and a one-line,
 * width-capped label. The label is the page title, or the question headline when the title is
 * null. The caller owns both position and answered, and onMove is passed through unchanged, so a
 * tab moves only when the caller updates position.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.ui.foundation.dot.StatusDot
import com.welterex.neo.ui.foundation.tabs.DividedTabs
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.theme.NeoColors
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import org.jetbrains.jewel.ui.component.Text

/**
 * Horizontally scrolling tab strip with one tab per question page; each tab
 * shows the page's answered state as a dot next to its title.
 */
@Composable
internal fun ChoiceQuestionTabs(
    pages: ImmutableList<ChoicePage>,
    answered: ImmutableList<Boolean>,
    position: Int,
    onMove: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The list is remembered by page count, so it is rebuilt only when the number of pages
    // changes; for example, 3 pages give [0, 1, 2].
    val indices = remember(pages.size) { pages.indices.toImmutableList() }
    DividedTabs(
        tabs = indices,
        selected = position,
        onSelect = onMove,
        dividerColor = NeoColors.border,
        testTag = { "choice-tab-question-tab" },
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .padding(
                horizontal = ChoiceDefaults.questionTabsHorizontalPadding,
                vertical = ChoiceDefaults.questionTabsVerticalPadding,
            ),
    ) { target: Int ->
        val page = pages[target]
        // answered may be shorter than pages, and a missing entry counts as unanswered; with 3
        // pages and answered [true], tabs 1 and 2 show as pending.
        val isAnswered = answered.getOrElse(target) { false }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ChoiceDefaults.headerContentSpacing),
        ) {
            QuestionStatusDot(isAnswered)
            Text(
                text = page.title?.asString() ?: page.question.headline.asString(),
                modifier = Modifier.widthIn(max = ChoiceDefaults.questionTabLabelMaxWidth),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Dot showing whether a question has been answered; pending while unanswered. */
@Composable
private fun QuestionStatusDot(answered: Boolean) {
    // An answered question gets the focused colour and a steady dot, and an unanswered one gets
    // the muted colour in pending state. stateDescription gives accessibility services the same
    // state as text.
    StatusDot(
        color = if (answered) NeoColors.focused else mutedContentColor,
        pulse = !answered,
        modifier = Modifier
            .semantics { stateDescription = if (answered) ANSWERED else UNANSWERED }
            .testTag("choice-tab-question-dot"),
    )
}

/**
 * These are the state words that accessibility services read for the dot.
 */
private const val ANSWERED = "answered"
private const val UNANSWERED = "unanswered"
