package com.welterex.neo.frontend.history.domain.model

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntry

import java.nio.file.Path

/**
 * How History classifies chat directories into browsable groups: a grouping turns a directory
 * list into [HistoryGroup]s and picks which group a catalog entry belongs to.
 */
interface HistoryGrouping {
    /** The groups for [cwds]. */
    fun groups(cwds: List<Path>): List<HistoryGroup>

    /** The directory chats without one group under; null when the grouping has no such fallback. */
    val ungrouped: Path? get() = null

    /** The directory a [entry] belongs to — by default its working directory. */
    fun groupOf(entry: HistoryEntry): Path = entry.cwd
}
