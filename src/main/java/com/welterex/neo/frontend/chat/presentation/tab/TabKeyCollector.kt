/*
 * Turns each snapshot of the tab-entry map into the history entry key for one fixed tab id and
 * passes that key on.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.platform.facade.workspace.EditorTabId
import kotlinx.coroutines.flow.FlowCollector

class TabKeyCollector(
    private val collector: FlowCollector<HistoryEntryKey>,
    private val id: String,
) : FlowCollector<Map<EditorTabId, ChatTabEntry>> {

    override suspend fun emit(value: Map<EditorTabId, ChatTabEntry>) {
        // The id string is wrapped anew on each emission, and a tab that is absent from the map
        // takes the fallback below.
        val entry = value.get(EditorTabId(id))
        // Falls back to the key derived from the tab id when no entry key is known.
        val key = entry?.key ?: ChatTabKey.keyOf(EditorTabId(id))
        collector.emit(key)
    }
}
