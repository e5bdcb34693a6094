/*
 * Exposes history entries as state that can be read synchronously or collected as a flow.
 */
package com.welterex.neo.frontend.catalog.application.port

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntry
import kotlinx.coroutines.flow.StateFlow

/** Source of the chat history entries. */
interface HistoryRepository {
    val entries: StateFlow<List<HistoryEntry>>
}
