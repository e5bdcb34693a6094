/*
 * Turns a flow of tab-entry maps into a flow of history entry keys for one tab id, giving one key
 * per upstream map.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.platform.facade.workspace.EditorTabId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TabKeyFlow(
    private val upstream: Flow<Map<EditorTabId, ChatTabEntry>>,
    private val id: String,
) : Flow<HistoryEntryKey> {

    override suspend fun collect(collector: FlowCollector<HistoryEntryKey>) {
        upstream.collect(TabKeyCollector(collector, id))
    }
}
