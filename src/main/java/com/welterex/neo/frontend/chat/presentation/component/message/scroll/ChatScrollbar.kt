/*
 * Draws the transcript's vertical scrollbar from heights measured off the lazy list's layout. A
 * snapshot flow streams visible keys and pixel sizes into a collector that fills a shared
 * ChatRowHeights. A second effect prunes keys that left the transcript, and the adapter reads the
 * heights and the latest lines through a lambda.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.scroll

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import com.welterex.neo.frontend.chat.presentation.state.ChatRowUiState
import com.welterex.neo.frontend.chat.presentation.theme.ChatSpacing
import com.welterex.neo.ui.foundation.scrollbar.AdaptedVerticalScrollbar
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.TrackClickBehavior
import org.jetbrains.jewel.ui.theme.scrollbarStyle

/**
 * Key of the synthetic turn-status line; its height is recorded only if the list gives that row
 * this same String key.
 */
const val TURN_STATUS_KEY = "turn-status"

/**
 * Vertical scrollbar over the chat transcript list.
 *
 * Sizes of visible items are recorded per row *kind* in [ChatRowHeights], and the adapter uses
 * them to estimate the height of the whole transcript, including rows that are not laid out.
 *
 * The track width comes from the [JewelTheme] scrollbar style.
 */
@Composable
fun ChatScrollbar(
    listState: LazyListState,
    rows: ImmutableList<ChatRowUiState>,
    hasTurnStatus: Boolean,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // Fallback height for rows that have not been measured yet.
    val defaultLineHeight = with(density) { ChatSpacing.EstimatedRowHeight.roundToPx() }
    // Kept until listState changes; because the measuring effect is keyed on heights, a new
    // instance also restarts collection.
    val heights = remember(listState) { ChatRowHeights(defaultLineHeight) }
    // One line per row, plus the synthetic turn-status line when it is shown.
    val lines = remember(rows, hasTurnStatus) { scrollLines(rows, hasTurnStatus) }

    // The snapshot block below outlives recompositions that pass new row objects; it must always
    // see the current lines, not the ones captured on first composition.
    val currentLines = rememberUpdatedState(lines)

    // Record the size of every visible item whose key belongs to a current line, under that line's kind.
    LaunchedEffect(heights) {
        // Re-runs whenever the layout info it reads changes, for example after a scroll, and emits
        // only when the resulting list differs from the last one.
        snapshotFlow {
            // Items with non-String keys are dropped and never measured; for example, rows "a" at
            // 40 px and an Int-keyed item yield [("a", 40)].
            listState.layoutInfo.visibleItemsInfo.mapNotNull { item -> (item.key as? String)?.let { it to item.size } }
        }.collect(
            ChatScrollbarLinesCollector(currentLines, heights),
        )
    }

    // Drop measurements of rows that are no longer in the transcript.
    LaunchedEffect(lines) { heights.retain(lines.mapTo(HashSet()) { it.key }) }

    // The lambda reads currentLines on every call, so the adapter sees new lines without being
    // rebuilt.
    val adapter = remember(listState, heights) { ChatScrollbarAdapter(listState, heights) { currentLines.value } }
    AdaptedVerticalScrollbar(
        adapter = adapter,
        scrollState = listState,
        modifier = modifier.fillMaxHeight().width(JewelTheme.scrollbarStyle.scrollbarVisibility.trackThicknessExpanded),
        trackClickBehavior = TrackClickBehavior.JumpToSpot,
    )
}

/**
 * Keeps row order and appends turn-status last: rows a, b with hasTurnStatus true give a, b,
 * turn-status, and with false give just a, b.
 */
private fun scrollLines(
    rows: List<ChatRowUiState>,
    hasTurnStatus: Boolean,
): List<ChatScrollLine> =
    rows.map { ChatScrollLine(key = it.key, kind = it.kind) } +
        listOfNotNull(TURN_STATUS_KEY.takeIf { hasTurnStatus }?.let { ChatScrollLine(it, ChatRowKind.TurnStatus) })
