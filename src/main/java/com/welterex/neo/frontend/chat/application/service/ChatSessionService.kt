/*
 * Keeps the open chat sessions in insertion-ordered maps keyed by chat id, with a coroutine mutex
 * guarding them, and exposes the current sessions as a read-only state flow. Lookups, closing and
 * draft cleanup each take that mutex, read or change the maps, and release it before slower work
 * such as disposing a session. The teardown routine is registered to run when the service's scope
 * is cancelled.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.chat.application.mcp.JetBrainsMcpSetupFactory
import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.frontend.chat.application.port.ModelSetupFactory
import com.welterex.neo.frontend.chat.application.port.SessionDirectoryProvider
import com.welterex.neo.frontend.chat.application.port.ToolPathNavigator
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.infrastructure.JournalRecording
import com.welterex.neo.frontend.chat.infrastructure.tearDownOnCancellation
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.plugin.engine.api.host.McpServerConfigProvider
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.ChatSessionFactory
import com.welterex.neo.telemetry.InterruptionReason
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.ui.foundation.text.UiText
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ChatSessionService(
    private val scope: CoroutineScope,
    private val backendService: BackendRegistry,
    private val sessionFactory: ChatSessionFactory,
    private val mcpServerConfigProvider: McpServerConfigProvider,
    private val telemetry: TelemetryRecorder,
    private val modelSetupFactory: ModelSetupFactory,
    private val preferences: ChatPreferenceStore,
    private val jetBrainsMcpSetup: JetBrainsMcpSetupFactory? = null,
    private val sessionDirectories: SessionDirectoryProvider = SessionDirectoryProvider(::defaultSessionDirectory),
    private val toolPathNavigator: ToolPathNavigator? = null,
    private val resolveText: (UiText) -> String = { it.toString() },
) {
    init {
        // Hooks teardown to cancellation of the injected scope, so it runs when that scope ends
        // rather than on an explicit call.
        scope.tearDownOnCancellation { teardown() }
    }

    // Guards the maps and flag below, which are plain linked maps with no thread safety of their
    // own; the shown methods touch them only while holding this lock.
    private val operationMutex = Mutex()
    // One mutex per draft key, serializing draft starts.
    private val draftStartMutexes = ConcurrentHashMap<DraftKey, Mutex>()
    // One mutex per history entry, serializing loads of that entry.
    private val loadMutexes = ConcurrentHashMap<HistoryEntryKey, Mutex>()

    // Linked maps keep insertion order, so sessions() returns chats in the order they were added.
    private val sessions = linkedMapOf<ChatId, ManagedChatSession>()
    private val recordings = linkedMapOf<ChatId, JournalRecording>()

    /** The chat of a reusable, unused draft, by its draft key. */
    private val reusableDrafts = linkedMapOf<DraftKey, ChatId>()

    /** The owner of each claimed draft chat. */
    private val draftClaims = linkedMapOf<ChatId, DraftOwner>()

    private val watchers = linkedMapOf<ChatId, Job>()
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

    /** Closes the reusable drafts whose chats are no longer shown, re-evaluated on every change of [shown]. */
    fun closeUnusedDrafts(shown: StateFlow<Set<ChatId>>) {
        // The collector runs in the service scope and stops when that scope is cancelled.
        scope.launch {
            shown.collect { visible ->
                val unused = operationMutex.withLock {
                    // Example: drafts map keys to chats A and B, and visible is {B}, so A is
                    // closed. The list is copied before the lock is released because close takes
                    // the same non-reentrant mutex and would suspend forever if called inside this
                    // block.
                    reusableDrafts.values.filterNot { it in visible }
                }
                unused.forEach { close(it) }
            }
        }
    }
}
