/*
 * Checks how ChatTabRepository stores each tab's chat key and optional folder in a workspace file.
 * Entries that fail validation are dropped when the file is read, and closed tabs are trimmed to a
 * limit. Every new repository on the same file reads what earlier ones wrote, so reopening acts as
 * a restart.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.platform.facade.workspace.EditorTabId
import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ChatTabRepositoryTest {
    private val file: Path = ChatTabRepository.workspaceFile(Files.createTempDirectory("neo-tabs"))

    private fun tab(id: String) = EditorTabId.parse(id)!!
    private fun key(session: String) = HistoryEntryKey("stub", BackendSessionId(session))

    @Test
    fun `a tab's chat and folder survive a restart, and a relative or broken entry is dropped`() = runBlocking {
        val cwd = Files.createTempDirectory("neo-cwd")
        // Tab a is saved with a folder and tab b without one, each through its own instance.
        ChatTabRepository(file).set(tab("a"), key("s1"), cwd)
        ChatTabRepository(file).set(tab("b"), key("s2"))

        val reopened = ChatTabRepository(file)
        assertEquals(ChatTabEntry(key("s1"), cwd), reopened.entryOf(tab("a")))
        assertEquals(ChatTabEntry(key("s2"), null), reopened.entryOf(tab("b")))

        // The file is rewritten by hand. For a, the relative cwd is dropped but the entry stays
        // with a null folder. For b, the blank backendId drops the whole entry.
        Files.writeString(
            file,
            """{"tabs":{"a":{"backendId":"stub","sessionId":"s1","cwd":"relative/dir"},"b":{"backendId":" ","sessionId":"s2"}}}""",
        )
        val edited = ChatTabRepository(file)
        assertEquals(ChatTabEntry(key("s1"), null), edited.entryOf(tab("a")))
        assertNull(edited.entryOf(tab("b")))
    }

    @Test
    fun `closing keeps only the latest closed tabs, and open tabs are never dropped`() = runBlocking {
        val tabs = ChatTabRepository(file)
        listOf("a", "b", "c", "d").forEach { tabs.set(tab(it), key(it)) }
        // a, b and c close in that order while d stays open; a closed tab closed again counts as newest.
        tabs.closed(tab("a"), open = setOf(tab("b"), tab("c"), tab("d")), closedLimit = 2)
        tabs.closed(tab("b"), open = setOf(tab("c"), tab("d")), closedLimit = 2)
        tabs.closed(tab("a"), open = setOf(tab("c"), tab("d")), closedLimit = 2)
        tabs.closed(tab("c"), open = setOf(tab("d")), closedLimit = 2)

        // With a limit of 2, the close order is a, b, a again, c. The newest two closed tabs are a
        // and c, so b goes, while d stays because it is open. A fresh instance reads the same
        // keys, so the trimming was saved to the file.
        assertEquals(setOf(tab("a"), tab("c"), tab("d")), tabs.entries.value.keys)
        assertEquals(setOf(tab("a"), tab("c"), tab("d")), ChatTabRepository(file).also { it.entryOf(tab("d")) }.entries.value.keys)
    }
}
