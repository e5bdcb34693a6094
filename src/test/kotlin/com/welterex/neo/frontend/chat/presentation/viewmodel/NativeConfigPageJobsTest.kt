/*
 * The native config settings page against the stand-in agent started as a process: the page reads
 * the open chat's MCP inventory, adds a server through its form and removes it again.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.application.preference.RememberedModelSetupFactory
import com.welterex.neo.frontend.chat.application.service.ChatSessionService
import com.welterex.neo.frontend.chat.application.service.DraftOwner
import com.welterex.neo.frontend.chat.application.usecase.preference.ResolveNewChatModelUseCase
import com.welterex.neo.frontend.chat.application.usecase.preference.RestoreRememberedModelUseCase
import com.welterex.neo.frontend.chat.application.usecase.preference.RestoreRememberedThinkingLevelUseCase
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.chat.repository.preference.SettingsChatPreferenceStore
import com.welterex.neo.platform.facade.workspace.SettingsEntriesState
import com.welterex.neo.plugin.backend.registryOf
import com.welterex.neo.plugin.backend.stubAgentEntry
import com.welterex.neo.plugin.engine.api.host.McpServerConfig
import com.welterex.neo.plugin.engine.api.host.McpServerConfigProvider
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.core.DefaultChatSessionFactory
import com.welterex.neo.plugin.settings.SettingsRegistry
import com.welterex.neo.telemetry.NoTelemetryRecorder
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

class NativeConfigPageJobsTest {
    private val home: Path = Files.createTempDirectory("neo-stub-home")
    private val cwd: Path = Files.createTempDirectory("neo-cwd")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val registry = registryOf(stubAgentEntry(home))
    private val preferences = SettingsChatPreferenceStore(SettingsRegistry(emptyMap(), null), scope) { _, _ -> }
    private val service = ChatSessionService(
        scope = scope,
        backendService = registry,
        sessionFactory = DefaultChatSessionFactory(scope),
        mcpServerConfigProvider = object : McpServerConfigProvider {
            override suspend fun getConfigs(): List<McpServerConfig> = emptyList()
        },
        telemetry = NoTelemetryRecorder,
        modelSetupFactory = RememberedModelSetupFactory(
            scope,
            RestoreRememberedModelUseCase(ResolveNewChatModelUseCase(preferences)),
            RestoreRememberedThinkingLevelUseCase(preferences),
        ),
        preferences = preferences,
    )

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
        assertInstanceOf(SettingsEntriesState.Unavailable::class.java, page.state.value)
        runBlocking { service.createNew("stub", cwd, PermissionMode.ASK, DraftOwner()) }
        waitFor { page.state.first { it is SettingsEntriesState.Rows && it.problem == null } }

        val form = page.addForm()!!
        form.edit("name", "files")
        form.edit("transport", "stdio")
        form.edit("command", "files-server")
        form.submit()
        val listed = waitFor { page.state.first { (it as? SettingsEntriesState.Rows)?.rows?.any { row -> row.title == "files" } == true } }
        val row = (listed as SettingsEntriesState.Rows).rows.single { it.title == "files" }

        page.remove(row.id)
        waitFor { page.state.first { (it as? SettingsEntriesState.Rows)?.rows?.none { r -> r.title == "files" } == true } }
        assertEquals(emptyList<Any>(), (page.state.value as SettingsEntriesState.Rows).rows.filter { it.title == "files" })
    }
}
