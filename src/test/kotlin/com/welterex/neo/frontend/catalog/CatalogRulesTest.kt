/*
 * The chat catalog the history list reads: a backend's listing merged with the workspace overlays
 * (renames, hidden chats, collapsed groups), which outlive the repository in their file.
 */
package com.welterex.neo.frontend.catalog

import com.welterex.neo.frontend.catalog.application.service.ChatTitleProvider
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryState
import com.welterex.neo.frontend.catalog.repository.AcpHistoryRepository
import com.welterex.neo.frontend.catalog.repository.HistoryOverlayRepository
import com.welterex.neo.plugin.backend.registry.BackendSessionSummary
import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Builds the real overlay and history repositories over a temporary workspace and checks ordering,
 * overlay effects and reading the overlays back from their file.
 */
class CatalogRulesTest {
    @Test
    fun `a listing shows newest first, and renames, hidden chats and collapsed groups outlive a relisting and a restart`() = runBlocking {
        val root = Files.createTempDirectory("neo-catalog")
        // A subfolder gives one session a cwd other than root and a group that can be collapsed.
        val sub = Files.createDirectories(root.resolve("api"))
        val file = HistoryOverlayRepository.workspaceFile(root)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val overlays = HistoryOverlayRepository(scope, file)
        val history = AcpHistoryRepository(scope, overlays)
        // a has the earlier timestamp and cwd sub; b has the later one and no cwd, so b takes the
        // root passed to replaceListing.
        val a = BackendSessionSummary(BackendSessionId("a"), "Old work", "2026-01-01T00:00:00Z", sub)
        val b = BackendSessionSummary(BackendSessionId("b"), "New work", "2026-02-01T00:00:00Z")
        val keyA = HistoryEntryKey("stub", BackendSessionId("a"))
        val keyB = HistoryEntryKey("stub", BackendSessionId("b"))

        history.replaceListing("stub", listOf(a, b), root)
        val listed = withTimeout(5.seconds) { history.entries.first { it.size == 2 } }
        // Newest first puts b before a, and b's cwd is root.
        assertEquals(listOf("New work" to root, "Old work" to sub), listed.map { it.title to it.cwd })
        assertTrue(listed.all { it.state == HistoryEntryState.Listed })

        // The alias is stored trimmed, as the reread below confirms.
        overlays.rename(keyA, "  Fix bug  ")
        // Hiding b removes it from the entries, leaving only a.
        overlays.hide(mapOf(keyB to root))
        overlays.setCollapsed(sub, true)
        // The relisting retitles a, but the alias still wins.
        history.replaceListing("stub", listOf(a.copy(title = "Retitled"), b), root)
        assertEquals(listOf(keyA), withTimeout(5.seconds) { history.entries.first { it.size == 1 } }.map { HistoryEntryKey(it.backendId, it.sessionId) })
        val titles = ChatTitleProvider(history, overlays, root) { "New chat" }
        // The label is the alias followed by a's cwd folder name in brackets.
        assertEquals("Fix bug [api]", withTimeout(5.seconds) { titles.labeledTitles(keyA).first { it != null } })
        // Ends the first repositories before the same file is read again.
        scope.cancel()

        // A new repository over the same file reads the overlays back.
        val again = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Reads the same file under a fresh scope; nothing is written first.
        val reread = HistoryOverlayRepository(again, file)
        // The sessions are published before the collapsed groups, so this waits for both.
        withTimeout(5.seconds) { reread.collapsed.first { it.isNotEmpty() } }
        assertEquals("Fix bug", reread.sessions.value.getValue(keyA).alias)
        assertTrue(reread.sessions.value.getValue(keyB).hidden)
        // The collapsed set holds exactly sub.
        assertEquals(setOf(sub), reread.collapsed.value)
        again.cancel()
    }
}
