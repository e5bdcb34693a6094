/*
 * Turns catalog history entries into the history list's UI state in two stages. chatHistoryRows
 * pairs each entry with its live status, open flag, alias and loading flag. chatHistoryUiState
 * then orders those rows, buckets and filters them with chatHistoryGroups, and wraps the result.
 * Each surviving row becomes an item through chatHistoryItemUiState, with historyEntryKey as its
 * id. All functions are pure and share no state, so callers rebuild rows whenever statuses,
 * aliases or loading keys change.
 */
package com.welterex.neo.frontend.history.presentation.mapper

import com.welterex.neo.frontend.catalog.domain.model.ChatHistoryEntry
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntry
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryState
import com.welterex.neo.frontend.catalog.domain.model.NEW_CHAT_TITLE
import com.welterex.neo.frontend.catalog.domain.model.entryKey
import com.welterex.neo.frontend.chat.domain.model.ChatStatus
import com.welterex.neo.frontend.history.domain.model.HistoryGrouping
import com.welterex.neo.frontend.history.domain.model.WorktreeGrouping
import com.welterex.neo.frontend.history.domain.model.matches
import com.welterex.neo.frontend.history.presentation.state.ChatHistoryGroupUiState
import com.welterex.neo.frontend.history.presentation.state.ChatHistoryItemUiState
import com.welterex.neo.frontend.history.presentation.state.ChatHistoryUiState
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.ui.foundation.text.UiText
import java.nio.file.Path
import kotlin.time.Instant
import kotlinx.collections.immutable.toImmutableList
import kotlinx.collections.immutable.toImmutableSet

/**
 * Builds one row per chat the presentation can render, merging in each chat's live status. A chat
 * whose status has not been pushed yet has `status = null`.
 *
 * Stored (disk) chats have no live session, so they carry no status and are never "active". A chat
 * with an entry in [aliases] carries it as its [ChatHistoryRow.alias]; entries in [loading] are
 * marked as loading.
 */
internal fun chatHistoryRows(
    chats: List<ChatHistoryEntry>,
    statuses: Map<ChatId, ChatStatus>,
    openChatIds: Set<ChatId>,
    aliases: Map<HistoryEntryKey, String> = emptyMap(),
    loading: Set<HistoryEntryKey> = emptySet(),
): List<ChatHistoryRow> = chats.map { chat ->
    val chatId = (chat.entry.state as? HistoryEntryState.Live)?.chatId
    // Status and the open flag need a chat id, so Listed entries always get null and false. Alias
    // and loading are looked up by entry key instead, which lets stored chats carry them too.
    ChatHistoryRow(
        entry = chat,
        status = chatId?.let { statuses[it] },
        isActive = chatId != null && chatId in openChatIds,
        alias = aliases[chat.entry.entryKey],
        isLoading = chat.entry.entryKey in loading,
    )
}

/**
 * Shapes [rows] for the list: live chats come before stored ones, each newest first, then the rows
 * are bucketed by [grouping] and the ungrouped bucket is split out from the others.
 */
internal fun chatHistoryUiState(
    rows: List<ChatHistoryRow>,
    isRefreshing: Boolean,
    error: UiText? = null,
    openChatIds: Set<ChatId> = emptySet(),
    grouping: HistoryGrouping = WorktreeGrouping(null, emptyList()),
    collapsed: Set<Path> = emptySet(),
    query: String = "",
): ChatHistoryUiState {
    // Partition keeps input order, and sortedByDescending is stable, so rows with equal timestamps
    // keep their incoming order. A live chat updated at 10 still precedes a stored one updated at
    // 50.
    val (live, stored) = rows.partition { it.entry.entry.state is HistoryEntryState.Live }
    val ordered = live.sortedByDescending { it.entry.entry.updatedAtMillis } +
        stored.sortedByDescending { it.entry.entry.updatedAtMillis }
    // Matching uses the trimmed query, while the state keeps the raw text the user typed.
    // firstOrNull yields null when no bucket for the ungrouped key survived filtering.
    val (ungrouped, groups) = chatHistoryGroups(ordered, grouping, collapsed, query.trim())
        .partition { it.cwd == grouping.ungrouped }
    // Active ids are unwrapped to their raw values into a LinkedHashSet, which keeps the iteration
    // order of openChatIds.
    return ChatHistoryUiState(
        ungrouped = ungrouped.firstOrNull(),
        groups = groups.toImmutableList(),
        isRefreshing = isRefreshing,
        openChatIds = openChatIds.mapTo(LinkedHashSet()) { it.value }.toImmutableSet(),
        error = error,
        query = query,
    )
}

/**
 * Buckets sorted [ordered] rows under [grouping], in the order the [grouping] gives its groups. An
 * empty [query] shows everything; otherwise a bucket survives while its header or any of its rows
 * matches, and shows only the matching rows unless its header matches. Buckets with no match are
 * dropped. The chat count always counts every row of the bucket.
 */
private fun chatHistoryGroups(
    ordered: List<ChatHistoryRow>,
    grouping: HistoryGrouping,
    collapsed: Set<Path>,
    query: String,
): List<ChatHistoryGroupUiState> {
    // groupBy keeps each bucket's rows in the newest-first order built above. Buckets are fetched
    // back by group.cwd, so a group is filled only when groupOf returns that same key.
    val buckets = ordered.groupBy { grouping.groupOf(it.entry.entry) }
    // A group offered by the grouping with no rows gets an empty bucket. It is kept only when its
    // header matches, which always happens for an empty query.
    return grouping.groups(buckets.keys.toList()).mapNotNull { group ->
        val groupRows = buckets[group.cwd].orEmpty()
        val headerMatches = query.isEmpty() || group.matches(query)
        // For example, query "api" with a non-matching header and 5 rows of which 2 match shows
        // those 2 rows, while chatCount stays 5.
        val rows = if (headerMatches) groupRows else groupRows.filter { it.matches(query) }
        if (!headerMatches && rows.isEmpty()) return@mapNotNull null
        ChatHistoryGroupUiState(
            cwd = group.cwd,
            name = group.name,
            detail = group.detail,
            chatCount = groupRows.size,
            canStartChat = group.canStartChat,
            collapsed = group.cwd in collapsed,
            chats = rows.map(::chatHistoryItemUiState).toImmutableList(),
        )
    }
}

/**
 * Converts one merged row into a single list item.
 */
internal fun chatHistoryItemUiState(row: ChatHistoryRow): ChatHistoryItemUiState {
    val entry = row.entry.entry
    // A present alias wins over the entry title, and NEW_CHAT_TITLE is used only when both are
    // null. An updatedAtMillis of zero or less yields no activity time.
    return ChatHistoryItemUiState(
        key = historyEntryKey(entry),
        title = (row.alias ?: entry.title)?.let { UiText.Raw(it) } ?: NEW_CHAT_TITLE,
        updatedAt = entry.updatedAtMillis.takeIf { it > 0 }?.let { Instant.fromEpochMilliseconds(it) },
        backendName = row.entry.backendName,
        isSelected = row.isActive,
        status = row.status,
        isLoading = row.isLoading,
    )
}

/** Stable presentation id for an entry: live chats are keyed by chat id, listed ones by backend and session id. */
internal fun historyEntryKey(entry: HistoryEntry): String = when (val state = entry.state) {
    is HistoryEntryState.Live -> "chat:${state.chatId.value}"
    // The backend id is part of the key, so equal session ids from different backends stay
    // distinct. The "chat:" and "session:" prefixes keep live keys apart from listed ones.
    HistoryEntryState.Listed -> "session:${entry.backendId}:${entry.sessionId.value}"
}
