/*
 * Keeps the open chat sessions in insertion-ordered maps keyed by chat id, with a coroutine mutex
 * guarding them, and exposes the current sessions as a read-only state flow. Lookups, closing and
 * draft cleanup each take that mutex, read or change the maps, and release it before slower work
 * such as disposing a session. The teardown routine is registered to run when the service's scope
 * is cancelled.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.chat.application.config.NativeConfigControllerFactory
import com.welterex.neo.frontend.chat.application.mcp.JetBrainsMcpSetupController
import com.welterex.neo.frontend.chat.application.mcp.JetBrainsMcpSetupFactory
import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.frontend.chat.application.port.ModelSetupFactory
import com.welterex.neo.frontend.chat.application.port.SessionDirectoryProvider
import com.welterex.neo.frontend.chat.application.port.ToolPathNavigator
import com.welterex.neo.frontend.chat.domain.model.ChatModelSetup
import com.welterex.neo.frontend.chat.domain.model.ChatSessionConfiguration
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.chat.domain.model.SessionDirectory
import com.welterex.neo.frontend.chat.domain.model.historyEntryKey
import com.welterex.neo.frontend.chat.domain.model.inventory.ChatInventory
import com.welterex.neo.frontend.chat.infrastructure.JournalRecording
import com.welterex.neo.frontend.chat.infrastructure.UiElicitationHost
import com.welterex.neo.frontend.chat.infrastructure.UiPermissionHost
import com.welterex.neo.frontend.chat.infrastructure.chatCorrelation
import com.welterex.neo.frontend.chat.infrastructure.recordInto
import com.welterex.neo.frontend.chat.infrastructure.tearDownOnCancellation
import com.welterex.neo.frontend.language.UiBundle
import com.welterex.neo.plugin.backend.facade.BackendCapability
import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.plugin.backend.registry.BackendSessionRequest
import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.host.McpServerConfigProvider
import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.ChatSession
import com.welterex.neo.plugin.engine.core.ChatSessionFactory
import com.welterex.neo.plugin.engine.core.EngineBackendHost
import com.welterex.neo.plugin.engine.core.engineJournal
import com.welterex.neo.plugin.engine.core.isDraft
import com.welterex.neo.telemetry.InterruptionReason
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.ui.foundation.text.UiLanguage
import com.welterex.neo.ui.foundation.text.UiText
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ChatSessionService(
    private val scope: CoroutineScope,
    private val backendService: BackendRegistry,
    private val sessionFactory: ChatSessionFactory,
    private val mcpServerConfigProvider: McpServerConfigProvider,
    private val telemetry: TelemetryRecorder,
    private val modelSetupFactory: ModelSetupFactory,
    private val preferences: ChatPreferenceStore,
    private val jetBrainsMcpSetup: JetBrainsMcpSetupFactory? = null,
    private val sessionDirectories: SessionDirectoryProvider = SessionDirectoryProviderAdapter(SessionPresentFactory::invoke),
    private val toolPathNavigator: ToolPathNavigator? = null,
    private val resolveText: (UiText) -> String = { UiBundle.resolve(it, UiLanguage.English) },
) {
    init {
        // Hooks teardown to cancellation of the injected scope, so it runs when that scope ends
        // rather than on an explicit call.
        scope.tearDownOnCancellation { teardown() }
    }

    // Guards the maps and flag below, which are plain linked maps with no thread safety of their
    // own; the shown methods touch them only while holding this lock.
    internal val operationMutex = Mutex()
    // One mutex per draft key, serializing draft starts.
    private val draftStartMutexes = ConcurrentHashMap<DraftKey, Mutex>()
    // One mutex per history entry, serializing loads of that entry.
    private val loadMutexes = ConcurrentHashMap<HistoryEntryKey, Mutex>()

    // Linked maps keep insertion order, so sessions() returns chats in the order they were added.
    internal val sessions = linkedMapOf<ChatId, ManagedChatSession>()
    private val recordings = linkedMapOf<ChatId, JournalRecording>()

    /** The chat of a reusable, unused draft, by its draft key. */
    private val reusableDrafts = linkedMapOf<DraftKey, ChatId>()

    /** The owner of each claimed draft chat. */
    private val draftClaims = linkedMapOf<ChatId, DraftOwner>()

    internal val watchers = linkedMapOf<ChatId, Job>()
    private val chatScopes = linkedMapOf<ChatId, CoroutineScope>()
    private var stopped = false

    private val mutableOpenSessions = MutableStateFlow<List<ManagedChatSession>>(emptyList())
    val openSessions: StateFlow<List<ManagedChatSession>> = mutableOpenSessions.asStateFlow()

    suspend fun session(chatId: ChatId): ManagedChatSession? = operationMutex.withLock {
        sessions[chatId]
    }
    // Returns a copied list, so callers can iterate it while sessions are added or removed.
    suspend fun sessions(): List<ManagedChatSession> = operationMutex.withLock {
        sessions.values.toList()
    }

    suspend fun close(chatId: ChatId) {
        // An unknown chat id gives null here, and nothing is unregistered, published or disposed.
        val removed = operationMutex.withLock {
            sessions[chatId]?.also {
                unregisterLocked(chatId, InterruptionReason.CHAT_ENDED)
                publishLocked()
            }
        }
        // Disposal runs after the lock is released, so slow disposal does not block other
        // operations on the service.
        removed?.session?.dispose()
    }

    /** Closes the drafts whose chats are no longer shown, but not the reusable ones, re-evaluated on every change of [shown]. */
    fun closeUnusedDrafts(shown: StateFlow<Set<ChatId>>) {
        // The collector runs in the service scope and stops when that scope is cancelled.
        scope.launch { collectUnusedDrafts(shown) }
    }

    /*
     * Tracks managed chat sessions by chat id and keeps draft bookkeeping keyed by backend and working
     * directory. One shared mutex guards the session, reusable-draft and claim maps. A second mutex
     * per key makes concurrent draft requests for the same key run one at a time. closeDraftsOutside
     * holds the shared lock only while it selects and unregisters sessions, then disposes them after
     * releasing it.
     */
    /**
     * Closes the draft sessions that are not in [shown] and are not the reusable draft for their key.
     * Sessions are unregistered under the lock and disposed after it is released.
     */
    internal suspend fun closeDraftsOutside(shown: Set<ChatId>) {
        val removed = operationMutex.withLock {
            // Drop claims on chats that are no longer shown.
            draftClaims.keys.removeAll { it !in shown }
            // A session is closed only if all three tests hold: it is not shown, it is not its
            // key's reusable draft, and it is still a draft.
            val removed = sessions.values
                .filter { managed ->
                    managed.chatId !in shown &&
                        reusableDrafts[managed.configuration.draftKey] != managed.chatId &&
                        managed.session.isDraft()
                }
            removed.forEach { unregisterLocked(it.chatId, InterruptionReason.CHAT_ENDED) }
            // publishLocked is skipped when nothing was removed.
            if (removed.isNotEmpty()) publishLocked()
            removed
        }
        // Disposal happens after the lock is released, so dispose calls do not block other
        // operations on the maps.
        removed.forEach { it.session.dispose() }
    }
    /**
     * Opens one empty session for the given backend and working directory.
     *
     * Draft creation is serialized per key, so two callers cannot both miss and both create a
     * draft. With [restoreRememberedModel], an existing draft is found or opened; otherwise a new
     * session is started.
     */
    suspend fun createNew(
        backendId: String,
        cwd: Path,
        mode: PermissionMode,
        owner: DraftOwner,
        excluded: Set<ChatId> = emptySet(),
        restoreRememberedModel: Boolean = true,
    ): ManagedChatSession {
        val key = DraftKey(backendId, cwd)
        // A second caller with the same key waits here until the first caller has found or started
        // its session.
        return draftStartMutexes.computeIfAbsent(key, ::newDraftMutex).withLock {
            // When restoreRememberedModel is false, the draft lookup is skipped and start is
            // called directly.
            if (restoreRememberedModel) findOrOpenDraft(key, mode, excluded, owner)
            else start(key, mode, owner, restoreRememberedModel = false)
        }
    }

    /*
     * Manages draft chat sessions by draft key: one path reuses an open draft that no other owner has
     * claimed, or else starts a new one, and the other swaps a draft for a freshly started session.
     * The claim maps and the operation mutex are the same objects held by startSync.
     */
    /**
     * Reuses an open draft session for [key] that is not in [excluded] and not claimed by
     * another owner, claiming it for [owner]; otherwise starts a new session.
     */
    private suspend fun findOrOpenDraft(
        key: DraftKey,
        mode: PermissionMode,
        excluded: Set<ChatId>,
        owner: DraftOwner,
    ): ManagedChatSession {
        val reused = operationMutex.withLock {
            // A draft matches when it is unclaimed or claimed by this owner: no claim gives null,
            // and null != false holds.
            openSessions.value
                .firstOrNull { session ->
                    session.configuration.draftKey == key &&
                        session.chatId !in excluded &&
                        draftClaims[session.chatId]?.let { it == owner } != false &&
                        session.session.isDraft()
                }
                ?.also { draft ->
                    reusableDrafts[key] = draft.chatId
                    // The claim is recorded under the lock, so a concurrent caller with another
                    // owner skips this draft.
                    draftClaims[draft.chatId] = owner
                }
        }
        // start runs outside operationMutex, so a slow start does not hold up other reuse scans.
        return reused ?: start(key, mode, owner)
    }

    /**
     * Replaces the draft session [chatId] with a newly started one, passes it to [adopt] and
     * closes the old session. Returns null if the session is gone or no longer a draft.
     */
    suspend fun renewDraft(
        chatId: ChatId,
        owner: DraftOwner,
        adopt: (ManagedChatSession) -> Unit = ::renewDraftDone,
    ): ManagedChatSession? {
        val existing = session(chatId) ?: return null
        val key = existing.configuration.draftKey ?: return null
        val startLock = draftStartMutexes.computeIfAbsent(key, ::renewDraftMutex)
        return startLock.withLock {
            // The session is looked up again because another renewal may have closed it while this
            // call waited for the lock.
            val current = session(chatId) ?: return null
            if (!current.session.isDraft()) return null
            // The replacement keeps the old permission mode, and adopt runs before the old session
            // closes.
            start(key, current.permissions.mode.value ?: PermissionMode.ASK, owner).also { clean ->
                adopt(clean)
                close(chatId)
            }
        }
    }

    /*
     * Opens a new chat on a backend. A random chat id, the current MCP server configs and a fresh
     * backend session go into a configuration, and the session, journal recording and per-chat scope
     * are then built outside the lock. The shared draft, claim and scope maps are written under
     * operationMutex after the stopped flag is checked. If anything fails after the backend session
     * opens, the partial setup is unwound in reverse and the error is rethrown.
     */
    // Once the backend session is open, any failure releases the partial setup before rethrowing.
    @Suppress("TooGenericExceptionCaught")
    private suspend fun start(
        key: DraftKey,
        mode: PermissionMode,
        owner: DraftOwner,
        restoreRememberedModel: Boolean = true,
    ): ManagedChatSession {
        val (backendId, cwd) = key
        // A random UUID gives every call a distinct chat id, even for the same backend and cwd.
        val chatId = ChatId(UUID.randomUUID().toString())
        // Configs are fetched on each start, so a new chat sees the MCP servers configured at that
        // moment.
        val mcpServers = mcpServerConfigProvider.getConfigs()
        val backendSession = backendService.openSession(
            backendId = backendId,
            host = EngineBackendHost(),
            request = BackendSessionRequest.New(
                cwd = cwd,
                mcpServers = mcpServers,
            ),
        )
        val configuration = ChatSessionConfiguration(
            chatId = chatId,
            backendId = backendId,
            cwd = cwd,
            backendSessionId = backendSession.sessionId,
        )
        val correlation = configuration.chatCorrelation()
        val permissionHost = UiPermissionHost(correlation, telemetry, mode)
        val questionHost = UiElicitationHost(correlation, telemetry)
        // These track how far setup got. The catch block releases only the pieces that are
        // non-null, so a failure in sessionFactory.create leaves created null and closes the
        // backend session itself.
        var created: ChatSession? = null
        var setup: ChatModelSetup? = null
        val chatScope = chatScope()
        var started: JournalRecording? = null
        try {
            val journal = engineJournal(chatId)
            val session = sessionFactory.create(journal, backendSession, permissionHost, questionHost)
            created = session
            val recording = journal.recordInto(telemetry, scope, correlation)
            started = recording
            val sources = InventorySources(backendId, cwd, chatScope, backendSession)
            val configuredMcp = mcp(sources)
            val configuredMcpServers = configuredMcp.first
            val jetBrainsMcp = configuredMcp.second
            val backendPorts = backendService.backendPorts(backendId)

            // withLock returns the lambda's last value, so the result of registerLocked is what
            // start returns.
            return operationMutex.withLock {
                // Thrown inside the try, so the stopped check still runs the full cleanup of the
                // session, recording and scope built above.
                if (stopped) throw CancellationException("The chat session service is stopped")
                // also stores the setup before the inventories and registration run, so a later
                // failure in the lock can dispose it.
                val modelSetup = modelSetupFactory.start(backendId, session, restoreRememberedModel).also { setup = it }
                val configuredRules = ruleInventory(sources)
                val configuredSkills = skillInventory(sources)
                val managed = ManagedChatSession(
                    configuration = configuration,
                    session = session,
                    permissions = permissionHost,
                    elicitations = questionHost,
                    modelSetup = modelSetup,
                    mcpInventory = configuredMcpServers,
                    ruleInventory = configuredRules,
                    skillInventory = configuredSkills,
                    jetBrainsMcp = jetBrainsMcp,
                    nativeConfig = nativeConfig(sources, backendPorts, configuredMcpServers, configuredRules, configuredSkills),
                    ports = backendPorts,
                )
                chatScopes[chatId] = chatScope
                reusableDrafts[key] = chatId
                draftClaims[chatId] = owner
                registerLocked(
                    managed,
                    recording = recording,
                )
            }
        } catch (error: Throwable) {
            // Cleanup runs in reverse of construction: model setup, chat scope, recording, then
            // the session.
            setup?.dispose()
            chatScope.cancel()
            started?.end(InterruptionReason.CHAT_ENDED)
            // NonCancellable lets the suspending close finish even when the error being handled is
            // itself a cancellation.
            withContext(NonCancellable) {
                // The created chat owns the backend session; without one, close the backend session directly.
                stopSession(created, backendSession)
            }
            // The original error propagates to the caller after cleanup.
            throw error
        }
    }

    /*
     * Finds the chat session for a backend history entry, reusing an open one or else restoring it. A
     * mutex per entry serializes loads of that entry, while one shared operation mutex guards the
     * session map and the stopped flag.
     */
    suspend fun load(backendId: String, sessionId: BackendSessionId, cwd: Path): ManagedChatSession? =
        withLoadLock(HistoryEntryKey(backendId = backendId, sessionId = sessionId)) {
            // The entry lock covers both the lookup and the restore, so two concurrent loads of
            // the same entry cannot both miss and restore twice.
            openedSession(backendId, sessionId) ?: restore(backendId, sessionId, cwd)
        }

    // Loads of the same history entry are serialized by one mutex per entry.
    private suspend fun <T> withLoadLock(key: HistoryEntryKey, block: suspend () -> T): T {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers with equal keys
        // share the same Mutex.
        val lock = loadMutexes.computeIfAbsent(key, ::loadLockMutex)
        return lock.withLock { block() }
    }

    private suspend fun openedSession(
        backendId: String,
        sessionId: BackendSessionId,
    ): ManagedChatSession? =
        operationMutex.withLock {
            // Once stopped, every load fails here with CancellationException before the map is
            // searched.
            if (stopped) {
                throw CancellationException("The chat session service is stopped")
            }
            // Returns the session that is already open for this backend session, if any.
            sessions.values.firstOrNull {
                it.configuration.backendId == backendId &&
                    it.configuration.backendSessionId == sessionId
            }
        }

    /*
     * Restores an earlier backend chat session for a working directory and registers it as a new
     * managed chat. The restore method opens the backend session with a Load request and builds a
     * configuration under a fresh random chat id. It then wires the permission and elicitation hosts,
     * creates the engine chat session, gathers the inventories and registers everything while holding
     * operationMutex. That mutex guards both the stopped flag and the chatScopes map. If any step
     * fails, the chat scope is cancelled, whichever session exists is closed, and the error is
     * rethrown.
     */
    /**
     * Returns whatever registerLocked produces for the assembled session. The backend receives
     * directory.path, but the configuration keeps the caller's cwd.
     */
    private suspend fun restore(backendId: String, sessionId: BackendSessionId, cwd: Path): ManagedChatSession {
        val directory = sessionDirectories.directoryOf(cwd) ?: SessionDirectory.Present(cwd)
        // A new random id on every call, so restoring the same backend sessionId twice yields two
        // separate chats.
        val chatId = ChatId(UUID.randomUUID().toString())
        val backendHost = EngineBackendHost()
        val backendSession = backendService.openSession(
            backendId = backendId,
            host = backendHost,
            request = BackendSessionRequest.Load(
                sessionId = sessionId,
                cwd = directory.path,
                mcpServers = mcpServerConfigProvider.getConfigs(),
            ),
        )
        // The session id comes from the opened backend session, not from the sessionId argument.
        val config = ChatSessionConfiguration(
            chatId = chatId,
            backendId = backendId,
            cwd = cwd,
            backendSessionId = backendSession.sessionId,
        )
        val correlation = config.chatCorrelation()
        // The stored permission mode is looked up by the history entry key derived from this
        // configuration.
        val permissionMode = preferences.permissionModeOf(config.historyEntryKey)
        val permissions = UiPermissionHost(correlation, telemetry, permissionMode)
        val elicitations = UiElicitationHost(correlation, telemetry)
        // Holds the engine session once it exists, so the failure path can tell which session to
        // close.
        var created: ChatSession? = null
        // Created before the try block so the catch can cancel it whatever step fails.
        val chatScope = chatScope()
        return try {
            val journal = engineJournal(chatId)
            val chatSession = sessionFactory
                .create(journal, backendSession, permissions, elicitations, restoring = true)
                .also { created = it }
            val inventorySources = InventorySources(backendId, cwd, chatScope, backendSession)
            val (mcp, mcpSetup) = mcp(inventorySources)
            val rules = ruleInventory(inventorySources)
            val skills = skillInventory(inventorySources)
            val ports = backendService.backendPorts(backendId)
            // The stopped check, the scope entry and the registration all happen under one lock
            // hold, so other operations using this mutex never see them half done.
            operationMutex.withLock {
                // Because this throws only after everything has been created, the catch below
                // cancels the scope and closes the session.
                if (stopped) throw CancellationException("The chat session service is stopped")
                val managed = ManagedChatSession(
                    configuration = config,
                    session = chatSession,
                    permissions = permissions,
                    elicitations = elicitations,
                    modelSetup = ChatModelSetup.Settled,
                    ruleInventory = rules,
                    mcpInventory = mcp,
                    skillInventory = skills,
                    jetBrainsMcp = mcpSetup,
                    directory = directory,
                    nativeConfig = nativeConfig(inventorySources, ports, mcp, rules, skills),
                    ports = ports,
                )
                chatScopes[chatId] = chatScope
                registerLocked(
                    managed,
                    recording = journal.recordInto(telemetry, scope, correlation),
                )
            }
        } catch (cause: Throwable) {
            // Closing runs under NonCancellable so cleanup still finishes when the calling
            // coroutine is itself being cancelled.
            chatScope.cancel()
            withContext(NonCancellable) {
                // Close the chat session if it was created, otherwise the backend session.
                disposeRestored(created, backendSession)
            }
            // Rethrows the original failure, including the CancellationException raised when the
            // service is stopped.
            throw cause
        }
    }

    /*
     * Keeps the registry of open chat sessions keyed by ChatId, along with each chat's journal
     * recording, termination watcher, child coroutine scope and draft bookkeeping. The helpers named
     * ...Locked expect operationMutex to be held, as teardown does, and every change to sessions is
     * pushed to openSessions as a fresh list. Each chat's MCP, rule and skill inventories come from
     * the backend's native configuration when its capabilities support that domain, and otherwise from
     * the backend's list readers. Removal undoes registration step by step, and teardown removes every
     * chat with APPLICATION_STOPPED before disposing the sessions outside the lock.
     */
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

    fun forgetPermissionMode(backendId: String, sessionId: BackendSessionId) {
        preferences.forgetPermissionMode(
            chat = HistoryEntryKey(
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
            chat = configuration.historyEntryKey,
            mode = mode,
        )
    }

    /**
     * Every removal here goes through a null-safe call, so an unknown or already removed id does
     * nothing; openSessions is not republished here, which leaves that to the caller.
     */
    internal fun unregisterLocked(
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
                listedItems = {
                    nativeMcpInventory.state.value.nativeItems
                },
                onSetUp = nativeMcpInventory::refreshQuietly,
            )
            return nativeMcpInventory to nativeController
        }
        // Otherwise the inventory loads through the backend's MCP list reader for the chat's cwd,
        // and a lifecycle refresh calls request() again.
        val mcpInventory = ChatInventory(
            scope = sources.chatScope,
            fetch = { readMcpInventory(reader, sources.cwd) },
        )
        val jetBrainsMcpSetupController = jetBrainsMcpSetup?.create(
            scope = sources.chatScope,
            source = reader,
            workingDirectory = sources.cwd,
            onSetUp = {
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
                fetch = { sources.readRuleInventory(reader) },
            )
        }


    private suspend fun skillInventory(
        sources: InventorySources,
    ): ChatInventory? =
        managedInventory(sources, NativeConfigDomain.Skills) ?: run {
            val reader = backendService.skillListReader(sources.backendId)
            ChatInventory(
                scope = sources.chatScope,
                fetch = { readSkillInventory(reader, sources) },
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
        listOfNotNull(
            mcp?.let { NativeConfigDomain.Mcp to it },
            rules?.let { NativeConfigDomain.Rules to it },
            skills?.let { NativeConfigDomain.Skills to it },
        ).toMap(),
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
            watchTermination(managed)
        }
    }

    internal fun publishLocked() {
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

    /*
     * Holds the collaborators a chat session service works with: a suspend resolver from working
     * directory to SessionDirectory, an optional ToolPathNavigator, and a UiText-to-string resolver.
     * The private helpers hand out a new Mutex on every call, so no lock is shared between callers.
     * InventorySources ties a backend id, cwd, scope and backend session to one native-config factory.
     */
    /** Fresh lock for a new draft of [key]. */
    private fun newDraftMutex(key: DraftKey): Mutex = Mutex()

    /** Completion callback for a renewed draft; nothing to do. */
    private fun renewDraftDone(session: ManagedChatSession) {
    }

    // The key is not read; two calls for one key give separate locks.
    private fun renewDraftMutex(key: DraftKey): Mutex = Mutex()

    /** Lock for loading this history entry. */
    private fun loadLockMutex(key: HistoryEntryKey): Mutex = Mutex()

    // Data-class equality makes keys with the same backendId and cwd equal and hash alike.
    private data class DraftKey(val backendId: String, val cwd: Path)

    // Inner, so it can reach the service's navigator and text resolver.
    internal inner class InventorySources(
        val backendId: String,
        val cwd: Path,
        val chatScope: CoroutineScope,
        val backend: BackendSession,
    ) {
        // Built once per instance and bound to this chatScope and backend.
        val nativeConfig: NativeConfigControllerFactory =
            NativeConfigControllerFactory(chatScope, backend, toolPathNavigator, resolveText)
    }
}
