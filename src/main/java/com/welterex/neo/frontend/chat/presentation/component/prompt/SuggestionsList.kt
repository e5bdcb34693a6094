/*
 * Shows caller-supplied items in a height-capped, scrollable lazy list, with each row's fill
 * chosen from its hover and selection state, and reports clicks through a callback. The caller
 * owns both the items and the selected index. This code never changes the selection itself; it
 * only reflects it by scrolling and tinting rows.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.welterex.neo.frontend.chat.presentation.theme.SuggestionsListDefaults
import com.welterex.neo.ui.foundation.theme.InteractionFill
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.VerticalScrollbar

/**
 * A clipped, bordered list whose rows are rendered by [row]. Each row is full-width,
 * fixed-height ([SuggestionsListDefaults.rowHeight]) and calls [onSelect] when clicked.
 * The list scrolls its [selectedIndex] into view, shows a [VerticalScrollbar] when it
 * holds more than five items, and renders the optional [footer] below the list.
 */
@Composable
internal fun <T> SuggestionsList(
    items: ImmutableList<T>,
    selectedIndex: Int,
    key: (T) -> Any,
    onSelect: (T) -> Unit,
    footer: (@Composable () -> Unit)? = null,
    row: @Composable RowScope.(T) -> Unit,
) {
    // Remembered so the scroll position survives recompositions; the selection effect and the
    // scrollbar both drive it.
    val listState = rememberLazyListState()
    // Runs on first composition and again whenever selectedIndex changes. For example, if
    // selectedIndex goes from 2 to 9, the list animates so row 9 is brought into view.
    LaunchedEffect(selectedIndex) { listState.animateScrollToItem(selectedIndex) }

    // The same shape is used for clipping and for the border, so row fills never paint outside the
    // bordered corners.
    val shape = SuggestionsListDefaults.Shape
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = SuggestionsListDefaults.BottomPadding)
            .clip(shape)
            .border(SuggestionsListDefaults.BorderWidth, JewelTheme.globalColors.borders.normal, shape),
    ) {
        // Caps the list's height so that beyond maxHeight the LazyColumn scrolls, and gives the
        // scrollbar a parent to align against.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = SuggestionsListDefaults.MaxHeight),
        ) {
            LazyColumn(modifier = Modifier.fillMaxWidth(), state = listState) {
                // The keys must be distinct across items, because lazy lists reject duplicate
                // keys.
                items(
                    count = items.size,
                    key = { key(items[it]) },
                ) { index ->
                    val item = items[index]
                    // Remembered inside the keyed item scope, so each row keeps its own hover
                    // tracking tied to its item.
                    val interactionSource = remember { MutableInteractionSource() }
                    val isHovered by interactionSource.collectIsHoveredAsState()
                    // Recomputed whenever hover or selection changes; a row can be hovered and
                    // selected at the same time.
                    val background = InteractionFill.rowFill(isHovered, index == selectedIndex)
                    // The background is applied before the padding so the fill spans the whole row
                    // width. A null indication suppresses the default click feedback, leaving the
                    // fill as the only visual cue.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(SuggestionsListDefaults.RowHeight)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = { onSelect(item) },
                            )
                            .background(background)
                            .padding(horizontal = SuggestionsListDefaults.RowHorizontalPadding),
                        verticalAlignment = Alignment.CenterVertically,
                        content = { row(item) },
                    )
                }
            }
            // The scrollbar is only overlaid once the list holds more than five items.
            if (items.size > SuggestionsListDefaults.MaxVisibleItems) {
                // The scrollbar overlays the right edge of the rows, and keepVisible stops it from
                // hiding while the list is idle.
                VerticalScrollbar(
                    listState,
                    modifier = Modifier.align(Alignment.CenterEnd),
                    keepVisible = true,
                )
            }
        }
        // The footer sits outside the height-capped Box, so it never scrolls, but it stays inside
        // the clipped, bordered Column.
        footer?.invoke()
    }
}
