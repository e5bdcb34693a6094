/*
 * The history list as its view model builds it: rows from catalog entries, grouped by worktree,
 * live chats first and newest first, renamed chats under their alias, search by title or group
 * header, and collapsed groups.
 */
package com.welterex.neo.frontend.history

import com.welterex.neo.frontend.catalog.domain.model.ChatHistoryEntry
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntry
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryState
import com.welterex.neo.frontend.catalog.domain.model.entryKey
import com.welterex.neo.frontend.history.domain.model.WorktreeGrouping
import com.welterex.neo.frontend.history.presentation.mapper.chatHistoryRows
import com.welterex.neo.frontend.history.presentation.mapper.chatHistoryUiState
import com.welterex.neo.frontend.history.presentation.mapper.historyEntryKey
import com.welterex.neo.frontend.history.presentation.state.ChatHistoryUiState
import com.welterex.neo.platform.facade.git.Worktree
import com.welterex.neo.platform.facade.git.WorktreeHead
import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.ui.foundation.text.UiText
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HistoryListRulesTest {
    /**
     * Two groups are expected: the main path /repo, and one worktree at /repo-feature on branch
     * "feature".
     */
    private val root = Path.of("/repo")
    private val feature = Path.of("/repo-feature")
    private val grouping = WorktreeGrouping(root, listOf(Worktree(feature, WorktreeHead.Branch("feature"))))

    /**
     * Builds a Listed entry for backend "agent". The `at` value is what orders stored chats,
     * larger meaning newer.
     */
    private fun stored(id: String, cwd: Path, title: String, at: Long) =
        HistoryEntry("agent", BackendSessionId(id), cwd, title, at, HistoryEntryState.Listed)

    /**
     * old (10), recent (50) and live (5) share root, and branch (30) is under feature. live is the
     * oldest, yet it is Live with chat c4.
     */
    private val old = stored("s1", root, "Fix the parser", 10)
    private val recent = stored("s2", root, "Write docs", 50)
    private val branch = stored("s3", feature, "Branch work", 30)
    private val live = HistoryEntry("agent", BackendSessionId("s4"), root, "Live chat", 5, HistoryEntryState.Live(ChatId("c4")))
    /**
     * Each entry is wrapped with null as its first argument.
     */
    private val entries = listOf(old, recent, branch, live).map { ChatHistoryEntry(null, it) }

    private fun state(query: String = "", collapsed: Set<Path> = emptySet()): ChatHistoryUiState {
        // No statuses are given. c4 is handed to the rows as open and to the UI state again, where
        // the test expects it selected.
        val rows = chatHistoryRows(
            entries,
            statuses = emptyMap(),
            openChatIds = setOf(ChatId("c4")),
            aliases = mapOf(old.entryKey to "Parser alias"),
        )
        return chatHistoryUiState(rows, isRefreshing = false, null, setOf(ChatId("c4")), grouping, collapsed, query)
    }

    /**
     * Maps each group's cwd to its shown titles. The cast throws if a title is not a UiText.Raw.
     */
    private fun ChatHistoryUiState.titles() = groups.associate { group ->
        group.cwd to group.chats.map { (it.title as UiText.Raw).value }
    }

    @Test
    fun `chats are listed per worktree, live first then newest first, under their alias`() {
        val state = state()
        assertEquals(listOf(root, feature), state.groups.map { it.cwd })
        // Traced order for root: live first although its 5 is the oldest, then recent (50), then
        // old (10) under its alias.
        assertEquals(
            mapOf(root to listOf("Live chat", "Write docs", "Parser alias"), feature to listOf("Branch work")),
            state.titles(),
        )
        // The feature group's detail is its branch name.
        assertEquals("feature", state.groups[1].detail)
        // Every group, the main one included, lets a chat be started.
        assertTrue(state.groups.all { it.canStartChat })
        // The open chat is selected and keyed by its chat id; stored ones by backend and session.
        val liveItem = state.groups[0].chats[0]
        assertTrue(liveItem.isSelected)
        assertEquals("chat:c4", liveItem.key)
        // Stored entries are keyed as session:<backend>:<session id>, as the live one is keyed
        // chat:<chat id>.
        assertEquals(historyEntryKey(old), "session:agent:s1")
    }

    @Test
    fun `search keeps matching chats, a matching group header keeps all of its chats`() {
        // " parser " still matches "Parser alias", so the query is trimmed and matched without
        // regard to case.
        assertEquals(mapOf(root to listOf("Parser alias")), state(query = " parser ").titles())
        // The renamed chat is found by its alias, not by its stored title any more.
        assertEquals(emptyMap<Path, List<String>>(), state(query = "Fix the").titles())
        // "repo-feature" matches no title but matches the feature group's header, so all of that
        // group's chats stay.
        assertEquals(mapOf(feature to listOf("Branch work")), state(query = "repo-feature").titles())
        // The count still counts every chat of the group.
        assertEquals(3, state(query = "parser").groups.single().chatCount)
    }

    @Test
    fun `collapsed groups are marked and keep their chats`() {
        val state = state(collapsed = setOf(feature))
        assertEquals(listOf(false, true), state.groups.map { it.collapsed })
        // A collapsed group keeps its one chat in the state and is only marked.
        assertEquals(1, state.groups[1].chats.size)
    }
}
