/*
 * Names the slots a table layout places: a cell by row and column, a stripe by row, and the
 * vertical and horizontal line slots, each compared by value.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

/** The kinds of slot a markdown table's layout places. */
internal sealed interface TableSlot {
  data class Cell(
    val row: Int,
    val column: Int,
  ) : TableSlot

  data class Stripe(
    val row: Int,
  ) : TableSlot

  data object VerticalLine : TableSlot

  data object HorizontalLine : TableSlot
}
