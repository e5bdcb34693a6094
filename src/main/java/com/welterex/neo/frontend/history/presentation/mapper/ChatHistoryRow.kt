/*
 * Carries one catalog entry together with the per-chat state the mapper merges in, and exposes the
 * text that history search matches against.
 */
package com.welterex.neo.frontend.history.presentation.mapper

import com.welterex.neo.frontend.catalog.domain.model.ChatHistoryEntry
import com.welterex.neo.frontend.chat.domain.model.ChatStatus
import com.welterex.neo.frontend.history.domain.model.Searchable

/**
 * One manageable entry shown in the list: the catalog row, its live [status] (`null` until a status
 * update arrives), whether its chat is currently [isActive] (open), and its persisted [alias] name
 * when it has one (`null` falls back to the entry's title).
 */
data class ChatHistoryRow(
    val entry: ChatHistoryEntry,
    val status: ChatStatus?,
    val isActive: Boolean,
    val alias: String? = null,
    val isLoading: Boolean = false,
) : Searchable {
    /**
     * Search sees the same name the list shows, so an alias replaces the title. When neither
     * exists, only the backend name remains, and listOfNotNull drops any null value.
     */
    override val searchFields: List<String>
        get() = listOfNotNull(alias ?: entry.entry.title, entry.backendName)
}
