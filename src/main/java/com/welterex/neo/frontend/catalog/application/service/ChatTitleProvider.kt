/*
 * Maps chats to display titles by combining the history entries with the overlay sessions'
 * aliases. An alias for an entry's key overrides the entry's own title. The flow methods emit
 * again only when the resulting title changes, while labeledTitleOf reads the current values once.
 * Labeled variants fill a missing title with the untitled placeholder and append the cwd's last
 * path element when the entry's cwd differs from root.
 */
package com.welterex.neo.frontend.catalog.application.service

import com.welterex.neo.frontend.catalog.application.port.HistoryRepository
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntry
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryState
import com.welterex.neo.frontend.catalog.domain.model.aliases
import com.welterex.neo.frontend.catalog.domain.model.entryKey
import com.welterex.neo.frontend.catalog.repository.HistoryOverlayRepository
import com.welterex.neo.plugin.engine.core.ChatId
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Display titles for chats, derived from the [HistoryRepository] entries and
 * the overlay aliases. The shared [labeled] formatter adds the placeholder
 * title and the cwd hint.
 */
class ChatTitleProvider(
    private val history: HistoryRepository,
    private val overlays: HistoryOverlayRepository,
    private val root: Path,
    private val untitled: () -> String,
) {
    /** The matching live entry's alias, else its title, or null when no entry matches. */
    fun titles(chatId: ChatId): Flow<String?> =
        combine(history.entries, overlays.sessions) { entries, sessions ->
            liveEntry(chatId, entries)?.let { title(it, sessions.aliases()) }
        }.distinctUntilChanged()

    /**
     * Labeled display title of the entry with [key], or null when no entry
     * has that key.
     */
    fun labeledTitles(key: HistoryEntryKey): Flow<String?> =
        combine(history.entries, overlays.sessions) { entries, sessions ->
            entries.firstOrNull { it.entryKey == key }?.let { labeled(it, sessions.aliases()) }
        }.distinctUntilChanged()

    /** Current labeled title of the live entry for [chatId], read synchronously;
     *  null when no entry matches. */
    fun labeledTitleOf(chatId: ChatId): String? =
        liveEntry(chatId, history.entries.value)?.let { labeled(it, overlays.sessions.value.aliases()) }

    /**
     * Only Live entries carry a chatId, so entries in other states never match; if several entries
     * share the chatId, the first one wins.
     */
    private fun liveEntry(chatId: ChatId, entries: List<HistoryEntry>): HistoryEntry? =
        entries.firstOrNull { (it.state as? HistoryEntryState.Live)?.chatId == chatId }

    /**
     * Returns null when neither an alias nor a title exists; labeled then substitutes the
     * placeholder.
     */
    private fun title(entry: HistoryEntry, aliases: Map<HistoryEntryKey, String>): String? =
        aliases[entry.entryKey] ?: entry.title

    private fun labeled(entry: HistoryEntry, aliases: Map<HistoryEntryKey, String>): String {
        val base = title(entry, aliases) ?: untitled()
        // Example: with root /work and cwd /work/api, the result is "Fix bug [api]". A cwd with no
        // file name, such as a filesystem root, shows the whole path instead.
        return if (entry.cwd == root) base else base + " [${entry.cwd.fileName ?: entry.cwd}]"
    }
}
