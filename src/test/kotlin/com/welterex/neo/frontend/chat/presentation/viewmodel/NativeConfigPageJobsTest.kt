/*
 * The native config settings page against the stand-in agent started as a process: the page reads
 * the open chat's MCP inventory, adds a server through its form and removes it again.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.chatSessionServiceOf
import com.welterex.neo.frontend.chat.memoryPreferences
import com.welterex.neo.frontend.chat.application.service.DraftOwner
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.platform.facade.workspace.SettingsEntriesState
import com.welterex.neo.plugin.backend.registryOf
import com.welterex.neo.plugin.backend.stubAgentEntry
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test

/**
 * Runs the stub agent from a temporary home and opens chats in a temporary working directory. The
 * settings page reads the MCP domain for backend "stub" through the session service.
 */
class NativeConfigPageJobsTest {
    private val home: Path = Files.createTempDirectory("neo-stub-home")
    private val cwd: Path = Files.createTempDirectory("neo-cwd")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val registry = registryOf(stubAgentEntry(home))
    private val preferences = memoryPreferences(scope)
    private val service = chatSessionServiceOf(scope, registry, preferences)

    @AfterEach
    fun close() = runBlocking {
        service.sessions().forEach { service.close(it.chatId) }
        registry.dispose()
        scope.cancel()
    }

    private fun <T> waitFor(block: suspend () -> T): T = runBlocking { withTimeout(30.seconds) { block() } }

    @Test
    fun `the MCP page lists the open chat's servers, adds one through its form and removes it`() {
        val page = NativeConfigSettingsViewModel(scope, "stub", service, NativeConfigDomain.Mcp)
        // Before any "stub" chat is open, the page reads Unavailable. Once a chat is created, the
        // page turns into Rows with no problem.
        assertInstanceOf(SettingsEntriesState.Unavailable::class.java, page.state.value)
        runBlocking { service.createNew("stub", cwd, PermissionMode.ASK, DraftOwner()) }
        waitFor { page.state.first { it is SettingsEntriesState.Rows && it.problem == null } }

        // The !! fails the test if the page offers no add form. The fields are set by name, and
        // then the form is submitted.
        val form = page.addForm()!!
        form.edit("name", "files")
        form.edit("transport", "stdio")
        form.edit("command", "files-server")
        form.submit()
        // Waits for a row titled "files", whose id is then passed to remove.
        val listed = waitFor { page.state.first { (it as? SettingsEntriesState.Rows)?.rows?.any { row -> row.title == "files" } == true } }
        val row = (listed as SettingsEntriesState.Rows).rows.single { it.title == "files" }

        page.remove(row.id)
        // Waits until no row is titled "files", then checks the current state again.
        waitFor { page.state.first { (it as? SettingsEntriesState.Rows)?.rows?.none { r -> r.title == "files" } == true } }
        assertEquals(emptyList<Any>(), (page.state.value as SettingsEntriesState.Rows).rows.filter { it.title == "files" })
    }
}
