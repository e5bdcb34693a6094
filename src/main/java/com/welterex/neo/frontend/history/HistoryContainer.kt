package com.welterex.neo.frontend.history

import com.welterex.neo.frontend.catalog.application.port.HistoryRepository
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntry
import com.welterex.neo.frontend.history.presentation.mapper.historyEntryKey
import com.welterex.neo.frontend.history.presentation.viewmodel.HistoryViewModel

/** A built History tool window: its [viewModel] and a lookup of its catalog entries. */
class HistoryContainer internal constructor(
    val viewModel: HistoryViewModel,
    private val repository: HistoryRepository,
) {
    /** The catalog entry under [key], or null if it is gone from the repository. */
    fun entryOf(key: String): HistoryEntry? =
        repository.entries.value.firstOrNull { historyEntryKey(it) == key }
}
