/*
 * Restores an earlier backend chat session for a working directory and registers it as a new
 * managed chat. The restore method opens the backend session with a Load request and builds a
 * configuration under a fresh random chat id. It then wires the permission and elicitation hosts,
 * creates the engine chat session, gathers the inventories and registers everything while holding
 * operationMutex. That mutex guards both the stopped flag and the chatScopes map. If any step
 * fails, the chat scope is cancelled, whichever session exists is closed, and the error is
 * rethrown.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.frontend.chat.application.port.SessionDirectoryProvider
import com.welterex.neo.frontend.chat.domain.model.ChatModelSetup
import com.welterex.neo.frontend.chat.domain.model.ChatSessionConfiguration
import com.welterex.neo.frontend.chat.domain.model.historyEntryKey
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.infrastructure.chatCorrelation
import com.welterex.neo.frontend.chat.infrastructure.recordInto
import com.welterex.neo.frontend.chat.infrastructure.UiElicitationHost
import com.welterex.neo.frontend.chat.infrastructure.UiPermissionHost
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.plugin.backend.registry.BackendSessionRequest
import com.welterex.neo.plugin.engine.api.host.McpServerConfigProvider
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.ChatSession
import com.welterex.neo.plugin.engine.core.ChatSessionFactory
import com.welterex.neo.plugin.engine.core.EngineBackendHost
import com.welterex.neo.plugin.engine.core.engineJournal
import com.welterex.neo.telemetry.TelemetryRecorder

import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The operation mutex and the per-chat scope map start as fresh instances by default, and restore
 * writes chatScopes only while holding operationMutex.
 */
class ChatSessionService(
    private val scope: CoroutineScope,
    private val backendService: BackendRegistry,
    private val sessionFactory: ChatSessionFactory,
    private val mcpServerConfigProvider: McpServerConfigProvider,
    private val telemetry: TelemetryRecorder,
    private val preferences: ChatPreferenceStore,
    private val sessionDirectories: SessionDirectoryProvider,
    private val operationMutex: Mutex = Mutex(),
    private val chatScopes: MutableMap<ChatId, CoroutineScope> = mutableMapOf(),
) {

    /**
     * Read under operationMutex; while true, every restore fails at registration and undoes its
     * own work.
     */
    private var stopped = false

    /**
     * Returns whatever registerLocked produces for the assembled session. The backend receives
     * directory.path, but the configuration keeps the caller's cwd.
     */
    private suspend fun restore(backendId: String, sessionId: String, cwd: Path): ManagedChatSession {
        val directory = sessionDirectories.directoryOf(cwd)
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
            directory = cwd,
            sessionId = backendSession.sessionId,
        )
        val correlation = chatCorrelation(config)
        // The stored permission mode is looked up by the history entry key derived from this
        // configuration.
        val permissionMode = preferences.permissionModeOf(config.historyEntryKey)
        val permissions = UiPermissionHost(correlation, telemetry, permissionMode)
        val elicitations = UiElicitationHost(correlation, telemetry)
        // Holds the engine session once it exists, so the failure path can tell which session to
        // close.
        val created = Ref.ObjectRef<ChatSession?>()
        // Created before the try block so the catch can cancel it whatever step fails.
        val chatScope = chatScope()
        return try {
            val journal = engineJournal(chatId)
            val chatSession = sessionFactory
                .create(journal, backendSession, permissions, elicitations, supportsCancel = true)
                .also { created.element = it }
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
                chatScopes[chatId] = chatScope
                registerLocked(
                    ManagedChatSession(
                        configuration = config,
                        session = chatSession,
                        permissions = permissions,
                        elicitations = elicitations,
                        modelSetup = ChatModelSetup.Settled,
                        rules = rules,
                        mcp = mcp,
                        skills = skills,
                        mcpSetup = mcpSetup,
                        directory = directory,
                        nativeConfig = nativeConfig(inventorySources, ports, mcp, rules, skills),
                        ports = ports,
                    ),
                    recording = journal.recordInto(telemetry, scope, correlation),
                )
            }
        } catch (cause: Throwable) {
            // Closing runs under NonCancellable so cleanup still finishes when the calling
            // coroutine is itself being cancelled.
            chatScope.cancel()
            withContext(NonCancellable) {
                // Close the chat session if it was created, otherwise the backend session.
                val session = created.element
                if (session != null) session.close() else backendSession.close()
            }
            // Rethrows the original failure, including the CancellationException raised when the
            // service is stopped.
            throw cause
        }
    }
}
