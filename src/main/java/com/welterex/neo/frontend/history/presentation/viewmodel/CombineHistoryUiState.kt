/*
 * Builds history rows from catalog entries, chat statuses, open chats and loading keys. It pairs
 * the rows with the open set so callers get both in one value.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import com.welterex.neo.frontend.catalog.domain.model.ChatHistoryEntry
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.catalog.domain.model.SessionRecord
import com.welterex.neo.frontend.catalog.domain.model.aliases
import com.welterex.neo.frontend.chat.domain.model.ChatStatus
import com.welterex.neo.frontend.history.presentation.mapper.ChatHistoryRow
import com.welterex.neo.frontend.history.presentation.mapper.chatHistoryRows
import com.welterex.neo.plugin.engine.core.ChatId

/**
 * The sessions map is used in row building only through sessions.aliases(). The open set goes into
 * chatHistoryRows and is also returned unchanged as the second element of the pair.
 */
internal suspend fun combineHistoryUiState(
    entries: List<ChatHistoryEntry>,
    sessions: Map<HistoryEntryKey, SessionRecord>,
    statuses: Map<ChatId, ChatStatus>,
    open: Set<ChatId>,
    loading: Set<HistoryEntryKey>
): Pair<List<ChatHistoryRow>, Set<ChatId>> =
    chatHistoryRows(entries, statuses, open, sessions.aliases(), loading) to open
