/*
 * Stores measured chat row heights by key, each tagged with its row kind. record adds a
 * measurement, retain drops those for vanished rows, and heightsOf gives each line its measured
 * height, else the integer mean for its kind, else the default.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.scroll

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Measured row heights, with estimates for rows not measured yet. */
class ChatRowHeights(
  /** Used for a row whose kind has no measured row yet. */
  private val defaultHeight: Int,
) {
  /**
   * Averages are recomputed on each call; integer division truncates, so heights 10 and 15 average
   * to 12.
   */
  fun heightsOf(lines: List<ChatScrollLine>): List<Int> {
    // The estimate for an unmeasured row — the mean of the measured rows of its kind.
    val averages = measured.values.groupBy { it.kind }.mapValues { (_, rows) -> rows.sumOf { it.height } / rows.size }
    return lines.map { line ->
      measured[line.key]?.height ?: averages[line.kind] ?: defaultHeight
    }
  }

  fun record(
    key: String,
    kind: ChatRowKind,
    height: Int,
  ) {
    val new = Measured(kind, height)
    // An identical measurement is not written again, so it does not count as a state change.
    if (measured[key] != new) measured[key] = new
  }

  /** Drops every height whose key is not in [keys]. */
  fun retain(keys: Set<String>) {
    // Removing keys through the keys view removes their entries from the map.
    measured.keys.retainAll(keys)
  }

  /**
   * Because this is a snapshot state map, Compose tracks reads made through heightsOf.
   */
  private val measured: SnapshotStateMap<String, Measured> = mutableStateMapOf()

  private data class Measured(
    val kind: ChatRowKind,
    val height: Int,
  )
}
