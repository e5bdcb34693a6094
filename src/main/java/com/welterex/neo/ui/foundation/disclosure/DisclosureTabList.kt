/*
 * Renders keyed rows, each followed by a thin divider, inside a box whose height is capped only
 * when the item count exceeds maxVisibleRows. The caller supplies the row content and a string key
 * per item. The scrolling column and the scrollbar read one shared scroll state, so the thumb
 * tracks the content.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.VerticalScrollbar
import kotlinx.collections.immutable.ImmutableList

/**
 * A bounded, divider-separated list of sibling tab rows.
 *
 * If [items] fits within [maxVisibleRows], the list sizes to content. Otherwise it is capped at
 * [DisclosureTabDefaults.listMaxHeight] and scrolls with a vertical scrollbar. Each entry is keyed
 * by [key], so a row keeps its composition when siblings are inserted, removed, or reordered
 * around it.
 *
 * Each row is followed by a divider of [DisclosureTabDefaults.dividerThickness] drawn in a
 * half-transparent border color.
 */
@Composable
fun <T> DisclosureTabList(
    items: ImmutableList<T>,
    key: (T) -> String,
    maxVisibleRows: Int,
    modifier: Modifier = Modifier,
    row: @Composable (T) -> Unit,
) {
    // The comparison is strict: with maxVisibleRows of 5, five items size to content, and six
    // items turn on the height cap and the scrollbar.
    val scrollsContent = items.size > maxVisibleRows
    // Because the state is remembered, the scroll offset survives recompositions, including ones
    // where scrollsContent flips.
    val scrollState = rememberScrollState()
    val separatorColor = JewelTheme.globalColors.borders.normal.copy(alpha = DisclosureTabDefaults.RowDividerAlpha)
    // Dp.Unspecified gives heightIn no upper bound, so when nothing scrolls the box takes the
    // column's full height.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = if (scrollsContent) DisclosureTabDefaults.listMaxHeight else Dp.Unspecified),
        contentAlignment = Alignment.TopStart,
    ) {
        // verticalScroll is applied even without a cap; in that case the content always fits, so
        // nothing moves.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The last row gets a divider too, so the list always ends with a separator line.
            items.forEach { item ->
                // A row and its trailing divider share one group keyed by the item's key.
                key(key(item)) {
                    row(item)
                    Spacer(
                        Modifier
                            .fillMaxWidth()
                            .height(DisclosureTabDefaults.dividerThickness)
                            .background(separatorColor),
                    )
                }
            }
        }
        // The scrollbar is aligned over the column's right edge inside the Box instead of taking
        // its own width, and keepVisible stops it from fading out.
        if (scrollsContent) {
            VerticalScrollbar(
                scrollState,
                modifier = Modifier.align(Alignment.CenterEnd),
                keepVisible = true,
            )
        }
    }
}
