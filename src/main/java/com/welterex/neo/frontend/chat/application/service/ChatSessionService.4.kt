/*
 * Opens a new chat on a backend. A random chat id, the current MCP server configs and a fresh
 * backend session go into a configuration, and the session, journal recording and per-chat scope
 * are then built outside the lock. The shared draft, claim and scope maps are written under
 * operationMutex after the stopped flag is checked. If anything fails after the backend session
 * opens, the partial setup is unwound in reverse and the error is rethrown.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.frontend.chat.application.port.ModelSetupFactory
import com.welterex.neo.frontend.chat.domain.model.ChatModelSetup
import com.welterex.neo.frontend.chat.domain.model.ChatSessionConfiguration
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.chat.infrastructure.JournalRecording
import com.welterex.neo.frontend.chat.infrastructure.UiElicitationHost
import com.welterex.neo.frontend.chat.infrastructure.UiPermissionHost
import com.welterex.neo.frontend.chat.infrastructure.chatCorrelation
import com.welterex.neo.frontend.chat.infrastructure.recordInto
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.plugin.backend.registry.BackendSessionRequest
import com.welterex.neo.plugin.engine.api.host.McpServerConfigProvider
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.ChatSession
import com.welterex.neo.plugin.engine.core.ChatSessionFactory
import com.welterex.neo.plugin.engine.core.EngineBackendHost
import com.welterex.neo.plugin.engine.core.engineJournal
import com.welterex.neo.telemetry.InterruptionReason
import com.welterex.neo.telemetry.TelemetryRecorder

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Opens chat sessions on a backend and registers them with the service.
 */
public class ChatSessionService(
    private val scope: CoroutineScope,
    private val backendService: BackendRegistry,
    private val sessionFactory: ChatSessionFactory,
    private val mcpServerConfigProvider: McpServerConfigProvider,
    private val telemetry: TelemetryRecorder,
    private val modelSetupFactory: ModelSetupFactory,
) {
    /**
     * Guards the three maps and the stopped flag. start holds it only for model setup and
     * registration, so session creation and MCP lookup for different chats can run at the same
     * time.
     */
    private val operationMutex = Mutex()
    /**
     * Keyed by the backend id and cwd pair that DraftKey destructures into. Starting again with an
     * equal key replaces the earlier chat id.
     */
    private val reusableDrafts = mutableMapOf<DraftKey, ChatId>()
    private val draftClaims = mutableMapOf<ChatId, DraftOwner>()
    /**
     * A chat's scope is stored only when registration proceeds; on failure it is cancelled
     * instead.
     */
    private val chatScopes = mutableMapOf<ChatId, CoroutineScope>()
    /**
     * Read inside the lock, so a start that reaches registration after the flag is set throws
     * instead of adding map entries.
     */
    private var stopped = false

    // Once the backend session is open, any failure releases the partial setup before rethrowing.
    @Suppress("TooGenericExceptionCaught")
    private suspend fun start(
        key: DraftKey,
        mode: PermissionMode,
        owner: DraftOwner,
        restoreRememberedModel: Boolean,
    ): ManagedChatSession {
        val (backendId, cwd) = key
        // A random UUID gives every call a distinct chat id, even for the same backend and cwd.
        val chatId = ChatId(UUID.randomUUID().toString())
        // Configs are fetched on each start, so a new chat sees the MCP servers configured at that
        // moment.
        val mcpServers = mcpServerConfigProvider.getConfigs()
        val backendSession = backendService.openSession(
            backend = backendId,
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
            title = null,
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
                chatScopes[chatId] = chatScope
                reusableDrafts[key] = chatId
                draftClaims[chatId] = owner
                registerLocked(
                    ManagedChatSession(
                        configuration = configuration,
                        session = session,
                        permissionHost = permissionHost,
                        questionHost = questionHost,
                        modelSetup = modelSetup,
                        mcpServers = configuredMcpServers,
                        rules = configuredRules,
                        skills = configuredSkills,
                        jetBrainsMcpSetup = jetBrainsMcp,
                        nativeConfig = nativeConfig(sources, backendPorts, configuredMcpServers, configuredRules, configuredSkills),
                        backendPorts = backendPorts,
                    ),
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
                val createdSession = created
                if (createdSession != null) createdSession.close() else backendSession.close()
            }
            // The original error propagates to the caller after cleanup.
            throw error
        }
    }
}
