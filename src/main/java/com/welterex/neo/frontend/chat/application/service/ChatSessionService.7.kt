/*
 * Keeps the registry of open chat sessions keyed by ChatId, along with each chat's journal
 * recording, termination watcher, child coroutine scope and draft bookkeeping. The helpers named
 * ...Locked expect operationMutex to be held, as teardown does, and every change to sessions is
 * pushed to openSessions as a fresh list. Each chat's MCP, rule and skill inventories come from
 * the backend's native configuration when its capabilities support that domain, and otherwise from
 * the backend's list readers. Removal undoes registration step by step, and teardown removes every
 * chat with APPLICATION_STOPPED before disposing the sessions outside the lock.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.chat.application.mcp.JetBrainsMcpSetupController
import com.welterex.neo.frontend.chat.application.mcp.JetBrainsMcpSetupFactory
import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.frontend.chat.domain.model.ChatSessionConfiguration
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.chat.domain.model.historyEntryKey
import com.welterex.neo.frontend.chat.domain.model.inventory.ChatInventory
import com.welterex.neo.frontend.chat.infrastructure.JournalRecording
import com.welterex.neo.plugin.backend.facade.BackendCapability
import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.telemetry.InterruptionReason

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ChatSessionService(
    private val scope: CoroutineScope,
    private val backendService: BackendRegistry,
    private val preferences: ChatPreferenceStore,
    private val jetBrainsMcpSetup: JetBrainsMcpSetupFactory?,
) {
    /**
     * Serialises changes to the per-chat maps below.
     */
    private val operationMutex = Mutex()
    private val sessions = mutableMapOf<ChatId, ManagedChatSession>()
    private val recordings = mutableMapOf<ChatId, JournalRecording>()
    /**
     * Maps a backend and working directory (see draftKey) to the chat whose draft may be reused
     * for them.
     */
    private val reusableDrafts = mutableMapOf<DraftKey, ChatId>()
    private val draftClaims = mutableMapOf<ChatId, DraftOwner>()
    /**
     * Termination watcher per chat, started by dropWhenTerminated and cancelled by
     * unregisterLocked.
     */
    private val watchers = mutableMapOf<ChatId, Job>()
    /**
     * Child scope per chat; cancelling it on unregister cancels every coroutine launched in it.
     */
    private val chatScopes = mutableMapOf<ChatId, CoroutineScope>()
    private val mutableOpenSessions = MutableStateFlow<List<ManagedChatSession>>(emptyList())
    val openSessions: StateFlow<List<ManagedChatSession>> = mutableOpenSessions.asStateFlow()
    private var stopped = false

    /**
     * Stores the session and its recording under the configuration's chatId, publishes the new
     * list, then starts the termination watcher; registering an id again overwrites the earlier
     * map entries.
     */
    private fun registerLocked(
        managed: ManagedChatSession,
        recording: JournalRecording,
    ): ManagedChatSession {
        sessions[managed.configuration.chatId] = managed
        recordings[managed.configuration.chatId] = recording
        publishLocked()
        dropWhenTerminated(managed)
        return managed
    }

    fun forgetPermissionMode(backendId: String, sessionId: String) {
        preferences.forgetPermissionMode(
            entry = HistoryEntryKey(
                backendId = backendId,
                sessionId = sessionId,
            ),
        )
    }

    fun rememberPermissionMode(configuration: ChatSessionConfiguration, mode: PermissionMode) {
        // A brave mode is only remembered while its chat is still open.
        if (mode == PermissionMode.BRAVE && openSessions.value.none { it.configuration.chatId == configuration.chatId }) {
            return
        }
        // Other modes, and brave mode for a chat that is open, are stored under the
        // configuration's history entry key.
        preferences.rememberPermissionMode(
            configuration = configuration.historyEntryKey,
            mode = mode,
        )
    }

    /**
     * Every removal here goes through a null-safe call, so an unknown or already removed id does
     * nothing; openSessions is not republished here, which leaves that to the caller.
     */
    private fun unregisterLocked(
        chatId: ChatId,
        reason: InterruptionReason,
    ) {
        watchers.remove(chatId)?.cancel()
        sessions.remove(chatId)?.let {
            // The two-argument remove deletes the draft mapping only while it still points at this
            // chat, so another chat using the same backend and cwd keeps its entry.
            reusableDrafts.remove(it.configuration.draftKey, chatId)
            it.modelSetup.dispose()
        }
        chatScopes.remove(chatId)?.cancel()
        draftClaims.remove(chatId)
        // The recording is ended last, with the reason given by the caller.
        recordings.remove(chatId)?.also {
            it.end(reason)
        }
    }

    /**
     * Returns the chat's MCP inventory and, when a setup factory exists, a JetBrains MCP
     * controller whose lifecycle refresh reloads that same inventory.
     */
    private suspend fun mcp(sources: InventorySources): Pair<ChatInventory, JetBrainsMcpSetupController?> {
        val reader = backendService.mcpListReader(sources.backendId)
        val nativeMcpInventory = managedInventory(sources, NativeConfigDomain.Mcp)
        // In the native branch, the controller reads the inventory's current nativeItems on each
        // call and refreshes through refreshQuietly.
        if (nativeMcpInventory != null) {
            val nativeController = jetBrainsMcpSetup?.createNative(
                scope = sources.chatScope,
                backend = sources.backend,
                servers = {
                    nativeMcpInventory.state.value.nativeItems
                },
                onLifecycleRefresh = nativeMcpInventory::refreshQuietly,
            )
            return nativeMcpInventory to nativeController
        }
        // Otherwise the inventory loads through the backend's MCP list reader for the chat's cwd,
        // and a lifecycle refresh calls request() again.
        val mcpInventory = ChatInventory(
            scope = sources.chatScope,
            loadAdapter = mcpInventoryRequest(reader, sources.cwd),
        )
        val jetBrainsMcpSetupController = jetBrainsMcpSetup?.create(
            scope = sources.chatScope,
            safeReader = reader,
            cwd = sources.cwd,
            onLifecycleRefresh = {
                mcpInventory.request()
            },
        )
        return mcpInventory to jetBrainsMcpSetupController
    }

    /**
     * Makes the same choice as mcp: the native rules inventory when it is supported, otherwise one
     * loaded by the rule list reader.
     */
    private suspend fun ruleInventory(
        sources: InventorySources,
    ): ChatInventory =
        managedInventory(sources, NativeConfigDomain.Rules) ?: run {
            val reader = backendService.ruleListReader(sources.backendId)
            ChatInventory(
                scope = sources.chatScope,
                loadAdapter = ruleInventoryRequest(reader, sources),
            )
        }


    private suspend fun skillInventory(
        sources: InventorySources,
    ): ChatInventory? =
        managedInventory(sources, NativeConfigDomain.Skills) ?: run {
            val reader = backendService.skillListReader(sources.backendId)
            ChatInventory(
                scope = sources.chatScope,
                loadAdapter = skillInventoryRequest(reader, sources),
            )
        }

    /**
     * Null means the backend does not support the domain, and the caller falls back to a
     * reader-backed inventory.
     */
    private fun managedInventory(
        sources: InventorySources,
        domain: NativeConfigDomain,
    ) = if (backendService.capabilities(sources.backendId).supports(domain)) {
        sources.nativeConfig.inventory(domain)
    } else {
        null
    }

    /**
     * Combines the backend's native-config capability, the provider styles from the NativeConfig
     * port (empty if that port is absent) and the per-domain inventories, any of which may be
     * null.
     */
    private fun nativeConfig(
        sources: InventorySources,
        ports: BackendPorts,
        mcp: ChatInventory?,
        rules: ChatInventory?,
        skills: ChatInventory?,
    ) = sources.nativeConfig.create(
        backendService.capabilities(sources.backendId).nativeConfig,
        ports[BackendCapability.NativeConfig]?.providerStyles.orEmpty(),
        mapOf(
            NativeConfigDomain.Mcp to mcp,
            NativeConfigDomain.Rules to rules,
            NativeConfigDomain.Skills to skills,
        ),
    )

    /**
     * The SupervisorJob is a child of the service scope's Job, so cancelling the service scope
     * cancels every chat scope, while a failed coroutine in one chat does not cancel its parent or
     * other chats.
     */
    private fun chatScope(): CoroutineScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))

    private fun dropWhenTerminated(
        managed: ManagedChatSession,
    ) {
        // The watcher runs in the service scope, not the chat scope, and its job is kept so
        // unregisterLocked can cancel it.
        watchers[managed.chatId] = scope.launch {
            watchTermination(managed, this@ChatSessionService)
        }
    }

    private fun publishLocked() {
        // Copies the values, so collectors hold a snapshot that later map changes cannot alter.
        mutableOpenSessions.value = sessions.values.toList()
    }

    private suspend fun teardown() {
        val removed = operationMutex.withLock {
            stopped = true
            // The values are copied first because unregisterLocked removes entries from sessions
            // during the loop; the list is published once, after all removals.
            sessions.values.toList().onEach { unregisterLocked(it.configuration.chatId, InterruptionReason.APPLICATION_STOPPED) }.also { publishLocked() }
        }
        // Disposal runs after the lock is released, so slow session disposal does not hold up
        // other locked operations.
        removed.forEach { managed ->
            managed.session.dispose()
        }
    }

    /**
     * Chats that share a backend and working directory get equal keys.
     */
    private val ChatSessionConfiguration.draftKey: DraftKey
        get() = DraftKey(backendId = backendId, cwd = cwd)
}
