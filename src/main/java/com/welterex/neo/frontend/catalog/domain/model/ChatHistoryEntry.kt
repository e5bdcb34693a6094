package com.welterex.neo.frontend.catalog.domain.model

/**
 * Pairs a [HistoryEntry] with the display name of the backend that owns it.
 */
data class ChatHistoryEntry(
    val backendName: String?,
    val entry: HistoryEntry,
)
