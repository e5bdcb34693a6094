package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey

import java.nio.file.Path

/**
 * One Neo chat session pinned to its own editor tab.
 *
 * [key] identifies the session through the catalog contract. [cwd] is the session's working
 * directory, if known.
 */
data class ChatTabEntry(
    val key: HistoryEntryKey,
    val cwd: Path?,
)
