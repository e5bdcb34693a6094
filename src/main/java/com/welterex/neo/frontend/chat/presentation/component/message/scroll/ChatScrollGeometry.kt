/*
 * Precomputes each item's start offset from the heights and spacing, then converts between scroll
 * offsets and item-relative positions. Padding counts toward content size only.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.scroll

/**
 * The content column's vertical geometry — where each item starts and how far the column scrolls —
 * built from the items' heights, the spacing between them, and the padding before and after them.
 */
class ChatScrollGeometry(
  /** Per item, in order. */
  heights: List<Int>,
  private val spacing: Int,
  private val beforePadding: Int,
  private val afterPadding: Int,
) {
  /** The scroll offset at which [position] sits. */
  fun scrollOffsetOf(position: ChatScrollPosition): Int =
    if (starts.isEmpty()) 0 else starts[position.index.coerceIn(starts.indices)] + position.offset

  /** The item and the offset within it at [scrollOffset], clamped to the scrollable range. */
  fun positionAt(scrollOffset: Int, viewportSize: Int): ChatScrollPosition {
    if (starts.isEmpty()) return ChatScrollPosition(0, 0)
    val target = scrollOffset.coerceIn(0, maxScrollOffset(viewportSize))
    // When the target is absent, binarySearch returns -(insertionPoint)-1, so -it-2 is the item
    // whose start precedes the target. For example, starts [0,110,230] and target 150 give -3,
    // which maps to item 1 with offset 40.
    val slot = starts.binarySearch(target).let { if (it >= 0) it else (-it - 2).coerceAtLeast(0) }
    return ChatScrollPosition(slot, target - starts[slot])
  }

  val contentSize: Int
    get() = beforePadding + itemsExtent + afterPadding

  fun maxScrollOffset(viewportSize: Int): Int = (contentSize - viewportSize).coerceAtLeast(0)

  // Item `i` starts at `starts[i]`; it ends (with its trailing gap) where item `i + 1` starts.
  private val starts = IntArray(heights.size).also { result ->
    var y = 0
    heights.forEachIndexed { index, height ->
      result[index] = y
      // Spacing follows every item, including the last one.
      y += height + spacing
    }
  }

  /**
   * Ends at the last item's bottom, so the trailing spacing after the last item is excluded.
   */
  private val itemsExtent = if (heights.isEmpty()) 0 else starts.last() + heights.last()
}
