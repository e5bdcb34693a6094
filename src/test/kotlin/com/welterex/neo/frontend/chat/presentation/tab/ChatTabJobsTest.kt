/*
 * A chat's editor tab as the tab manager joins it: the place made for a tab asks to be revealed or
 * closed, and the manager focuses or closes the tab.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.account.SendAccessStatus
import com.welterex.neo.account.SendAccessTracker
import com.welterex.neo.frontend.agent.presentation.state.AgentListState
import com.welterex.neo.frontend.catalog.application.port.HistoryRepository
import com.welterex.neo.frontend.catalog.application.service.ChatTitleProvider
import com.welterex.neo.frontend.catalog.repository.HistoryOverlayRepository
import com.welterex.neo.frontend.chat.ChatPlace
import com.welterex.neo.frontend.chat.ChatPlaceManager
import com.welterex.neo.frontend.chat.ChatPlaceRequest
import com.welterex.neo.frontend.chat.ChatPlaceSource
import com.welterex.neo.frontend.chat.application.port.BackendDisconnectListener
import com.welterex.neo.frontend.chat.application.service.SystemInfoDto
import com.welterex.neo.frontend.chat.application.usecase.LoadChatUseCase
import com.welterex.neo.frontend.chat.application.usecase.preference.ResolveNewChatBackendUseCase
import com.welterex.neo.frontend.chat.chatSessionServiceOf
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.chat.memoryPreferences
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import com.welterex.neo.frontend.chat.presentation.viewmodel.ChatViewModel
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.platform.facade.files.FileStats
import com.welterex.neo.platform.facade.files.TextEdit
import com.welterex.neo.platform.facade.files.TextRange
import com.welterex.neo.platform.facade.files.WorkspaceFiles
import com.welterex.neo.platform.facade.intellij.workspace.TerminableIntellijLifetime
import com.welterex.neo.platform.facade.workspace.EditorTabContent
import com.welterex.neo.platform.facade.workspace.EditorTabId
import com.welterex.neo.platform.facade.workspace.EditorTabs
import com.welterex.neo.platform.facade.workspace.Lifetime
import com.welterex.neo.plugin.backend.registryOf
import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import com.welterex.neo.telemetry.NoTelemetryRecorder
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/**
 * Builds a ChatTabManager over a recording tab strip, a place source that makes real chat view
 * models, a tab repository in a temporary directory, and a session service whose registry has no
 * backend entries. The test sends requests from one place, then watches what the manager asks of
 * the tab strip and what remains in the repository.
 */
class ChatTabJobsTest {
    private val dir: Path = Files.createTempDirectory("neo-tab-jobs")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val registry = registryOf()
    private val preferences = memoryPreferences(scope)
    private val service = chatSessionServiceOf(scope, registry, preferences)

    /**
     * This is a function, not a field, so each call makes a new binding. The place manager gets
     * one, and every place created by the source gets its own.
     */
    private fun binding() = ChatRuntimeBinding(scope, service.openSessions, MutableStateFlow(true), MutableStateFlow(true)) {
        PermissionMode.ASK
    }

    /**
     * The same ChatPlaceManager is given to the tab manager as its registry and to each view model
     * as placeRegistry.
     */
    private val places = ChatPlaceManager(scope, binding())

    /** The IDE's tab strip: records what the manager asks of it. */
    private val tabs = object : EditorTabs {
        // focused keeps the last focused id, and closedIds collects close calls in order. The test
        // waits on these two flows.
        val focused = MutableStateFlow<EditorTabId?>(null)
        val closedIds = MutableStateFlow<List<EditorTabId>>(emptyList())
        // register and open do nothing, selected is always false, and closed never emits. So tabs
        // close here only when the manager calls close.
        override fun register(content: EditorTabContent) = Unit
        override fun open(id: EditorTabId, near: EditorTabId?) = Unit
        override fun focus(id: EditorTabId) { focused.value = id }
        override fun close(id: EditorTabId) { closedIds.value += id }
        override fun selected(id: EditorTabId): StateFlow<Boolean> = MutableStateFlow(false)
        override val closed: Flow<EditorTabId> = MutableSharedFlow()
    }

    /** A tab's place as the chat container makes it: a chat view model over its own binding. */
    private val source = object : ChatPlaceSource {
        // Each place gets its own binding and a view model that runs in the tab's lifetime scope.
        // Its file access finds nothing, its send access stays Allowed, its agent list is empty
        // and no backend is connected.
        override fun create(visible: StateFlow<Boolean>, disconnectListener: BackendDisconnectListener, lifetime: Lifetime): ChatPlace {
            val binding = binding()
            val viewModel = ChatViewModel(
                cs = lifetime.scope,
                backendService = registry,
                chatDirectory = { dir },
                sessionService = service,
                connectedBackendIds = MutableStateFlow(emptySet()),
                collectExportSystemInfo = { SystemInfoDto("", "", "", "", "", "", "") },
                toolPathResolver = { null },
                files = object : WorkspaceFiles {
                    override fun stats(path: Path): FileStats? = null
                    override fun readRange(path: Path, range: TextRange): String? = null
                    override fun replaceRanges(path: Path, edits: List<TextEdit>) = Unit
                    override fun delete(path: Path) = Unit
                    override val changes: Flow<Path> = emptyFlow()
                },
                runtimeBinding = binding,
                telemetry = NoTelemetryRecorder,
                preferences = preferences,
                resolveNewChatBackend = ResolveNewChatBackendUseCase(preferences),
                sendAccess = object : SendAccessTracker {
                    override val status: StateFlow<SendAccessStatus> = MutableStateFlow(SendAccessStatus.Allowed)
                },
                agents = MutableStateFlow(AgentListState()),
                placeRegistry = places,
            )
            // The place pairs the view model with the same binding that the view model uses.
            return ChatPlace(viewModel, binding)
        }
    }

    /**
     * The repository keeps its workspace file in dir. The test also reads it directly, to check
     * that a closed tab's entry is cleared.
     */
    private val repository = ChatTabRepository(ChatTabRepository.workspaceFile(dir))

    /**
     * The manager gets a lifetime labelled "tabs" on the test scope, loads chats through the
     * session service, and takes titles from an empty history with an overlay file in dir, falling
     * back to "New chat".
     */
    private val manager = ChatTabManager(
        lifetime = TerminableIntellijLifetime(scope, "tabs"),
        tabs = tabs,
        source = source,
        registry = places,
        repository = repository,
        loadChat = LoadChatUseCase(service),
        workingDirectory = dir,
        titles = HistoryOverlayRepository(scope, dir.resolve("overlay.json")).let { overlays ->
            ChatTitleProvider(object : HistoryRepository { override val entries = MutableStateFlow(emptyList<Nothing>()) }, overlays, dir) { "New chat" }
        },
        newChatTitle = { "New chat" },
        disconnectListener = {},
    )

    @AfterEach
    fun close() = runBlocking {
        registry.dispose()
        scope.cancel()
    }

    @Test
    fun `a tab's place that asks to be revealed focuses its tab, and one that asks to close closes and forgets it`() = runBlocking {
        // parse returns null for an id it rejects, so the !! fails the test if "tab-1" is not
        // accepted.
        val id = EditorTabId.parse("tab-1")!!
        val place = manager.place(id)
        // An entry is stored for the tab so that closing it has an entry to clear.
        repository.set(id, HistoryEntryKey("stub", BackendSessionId("s1")))

        place.request(ChatPlaceRequest.Reveal)
        // A Reveal request from the place makes the manager focus that tab. The wait allows up to
        // five seconds.
        withTimeout(5_000) { tabs.focused.first { it == id } }

        place.request(ChatPlaceRequest.Close)
        // A Close request closes exactly this tab, once.
        assertEquals(listOf(id), withTimeout(5_000) { tabs.closedIds.first { it.isNotEmpty() } })
        // Forgetting the place comes last, after its stored entry is cleared.
        withTimeout(5_000) { while (manager.tabPlaces.containsKey(id)) delay(10) }
        assertNull(repository.entryOf(id))
    }
}
