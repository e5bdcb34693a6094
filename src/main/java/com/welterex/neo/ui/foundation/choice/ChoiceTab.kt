/*
 * Wraps a set of choice pages in a collapsible tab. The collapsed header shows the question of the
 * page at the current progress position, and the expanded body draws the whole choice panel with
 * progress, draft, callbacks, labels, and the optional submit and skip actions.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.welterex.neo.ui.foundation.disclosure.DisclosureTab
import kotlinx.collections.immutable.ImmutableList

/**
 * Choice 프로세스의 펼치기 탭 — [DisclosureTab] 뼈대 위 현재 문제.
 *
 * 접힌 머리에는 현재 페이지의 질문이 [ChoiceTabRow]로 나타나고,
 * 펼치면 [ChoicePanel]이 페이지·진행·응답 상태와 함께 그려진다.
 */
@Composable
fun ChoiceTab(
    pages: ImmutableList<ChoicePage>,
    labels: ChoiceLabels,
    expanded: Boolean,
    onToggle: () -> Unit,
    callbacks: ChoiceCallbacks,
    modifier:  Modifier = Modifier,
    progress:  ChoiceProgress = ChoiceProgress(),
    draft:     ChoiceDraft = ChoiceDraft(),
    submit:    ChoiceSubmit? = null,
    skip:      ChoiceSkip? = null,
) {
    // The caller owns the expanded state and flips it through onToggle. The header indexes pages
    // by progress.position without a bounds check, so pages must be non-empty and the position in
    // range when this composes.
    DisclosureTab(
        expanded = expanded,
        onToggle = onToggle,
        tab = { isExpanded ->
            ChoiceTabRow(pages[progress.position].question, isExpanded)
        },
        expansion = {
            ChoicePanel(pages, progress, draft, callbacks, labels, submit, skip)
        },
        modifier = modifier,
    )
}
