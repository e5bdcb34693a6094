/*
 * Feeds a collector the titles for a history entry key, taken from the manager's labeled-title
 * flow when there is a key.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class TitleLatestTransform(
    private val manager: ChatTabManager,
) {

    suspend operator fun invoke(
        collector: FlowCollector<String?>,
        key: HistoryEntryKey?,
    ) {
        // Without a key there is no stored title, so a single null is emitted.
        val titles = key?.let { value ->
            manager.titles.labeledTitles(value)
        } ?: flowOf(null)

        // emitAll suspends until the chosen flow completes, so this call returns only when that
        // flow ends.
        collector.emitAll(titles)
    }
}
