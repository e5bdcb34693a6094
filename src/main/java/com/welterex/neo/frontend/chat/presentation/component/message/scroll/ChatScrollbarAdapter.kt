/*
 * Maps a lazy chat list onto a scrollbar that uses one pixel coordinate spanning all rows.
 * Spacing, padding and geometry are held in derived states, so they are rebuilt only when the
 * layout values or any state read by the lines lambda change. Every read of content size or offset
 * reuses that geometry.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.scroll

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import kotlin.math.roundToInt

// Адаптер скроллбара для списка чата: размер контента и смещение считаются по высотам строк
// из ChatRowHeights, а промежутки и отступы берутся из текущей раскладки списка.
class ChatScrollbarAdapter(
    private val listState: LazyListState,
    private val heights: ChatRowHeights,
    private val lines: () -> List<ChatScrollLine>,
) : ScrollbarAdapter {
    // Промежуток между элементами и отступы до и после контента.
    private val gaps by derivedStateOf {
        val layout = listState.layoutInfo
        Triple(layout.mainAxisItemSpacing, layout.beforeContentPadding, layout.afterContentPadding)
    }
    // Геометрия всего списка по высотам строк и промежуткам.
    private val geometry by derivedStateOf {
        val (spacing, before, after) = gaps
        ChatScrollGeometry(heights.heightsOf(lines()), spacing, before, after)
    }

    override val viewportSize: Double
        get() = listState.layoutInfo.viewportSize.height.toDouble()

    override val contentSize: Double
        get() = geometry.contentSize.toDouble()

    override val scrollOffset: Double
        get() {
            // With no visible items, as in an empty list, the offset is reported as zero.
            val first = listState.layoutInfo.visibleItemsInfo.firstOrNull() ?: return 0.0
            // Смещение первой видимой строки пересчитывается в общее смещение по геометрии.
            val position = ChatScrollPosition(first.index, -first.offset)
            // The item offset is negative once the row starts above the viewport, so a row pushed
            // up 40 px gives offset 40.
            return geometry.scrollOffsetOf(position).toDouble()
        }

    override suspend fun scrollTo(scrollOffset: Double) {
        // Сдвиг не больше окна прокручивается через scrollBy, больший — переходом к позиции по геометрии.
        val delta = scrollOffset - this.scrollOffset
        // With an 800 px viewport at offset 1000, a target of 1500 scrolls by 500, while a target
        // of 5000 jumps.
        if (kotlin.math.abs(delta) <= viewportSize) {
            listState.scrollBy(delta.toFloat())
        } else {
            val target = geometry.positionAt(scrollOffset.roundToInt(), viewportSize.toInt())
            listState.scrollToItem(target.index, target.offset)
        }
    }
}
