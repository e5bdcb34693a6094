/*
 * Owns a single ACP agent subprocess connection and multiplexes chat sessions over it. The client
 * is built while the object is constructed. The `initialize` exchange starts lazily on the first
 * `ensureClientInit` call, and later calls share its result. That exchange fills in `ports`,
 * `accountMethodOffered` and `negotiatedCapabilities`, so anything reading those must await the
 * handshake first. Sessions live in a concurrent map keyed by ACP session id. Agent notifications
 * and requests arrive through the handlers wired in `connectClient`, go through `subagentRoutes`
 * to a root session, and are answered as cancelled when no session matches. `close` runs once,
 * shuts the connection down gracefully, cancels the scope and closes every remaining session.
 */
package com.welterex.neo.plugin.backend.acp

import com.welterex.neo.failure.AcpFailures
import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.deleteUnsupported
import com.welterex.neo.failure.toFailure
import com.welterex.neo.plugin.backend.acp.account.AccountTokenClient
import com.welterex.neo.plugin.backend.acp.account.AccountTokenOutcome
import com.welterex.neo.plugin.backend.acp.compat.AuthCapabilities
import com.welterex.neo.plugin.backend.acp.compat.acpObjectMapper
import com.welterex.neo.plugin.backend.acp.config.toSessionConfigs
import com.welterex.neo.plugin.backend.acp.config.sessionConfigOptions
import com.welterex.neo.plugin.backend.acp.elicitation.FormElicitation
import com.welterex.neo.plugin.backend.acp.elicitation.toFormElicitation
import com.welterex.neo.plugin.backend.acp.subagent.SessionEventRouter
import com.welterex.neo.plugin.backend.acp.transport.AcpProcessTransport
import com.welterex.neo.plugin.backend.acp.transport.NeoStdioAcpClientTransport
import com.welterex.neo.plugin.backend.facade.BackendCapability
import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.backend.facade.BackendPortsRegistry
import com.welterex.neo.plugin.backend.registry.BackendCapabilities
import com.welterex.neo.plugin.backend.registry.BackendInstance
import com.welterex.neo.plugin.backend.registry.BackendSessionRequest
import com.welterex.neo.plugin.backend.registry.BackendSessionSummary
import com.welterex.neo.plugin.backend.registry.ListSessionsRequest
import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.backend.EngineHost
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.agentclientprotocol.sdk.client.AcpAsyncClient
import com.agentclientprotocol.sdk.client.AcpClient
import com.agentclientprotocol.sdk.json.JacksonAcpJsonMapper
import com.agentclientprotocol.sdk.spec.AcpSchema
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.reactor.mono
import mu.KLogger
import mu.KotlinLogging
import reactor.core.publisher.Mono
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.toJavaDuration

/**
 * One logical connection to an ACP agent process: runs the `initialize`
 * handshake once and serves multiple sessions over the single connected
 * client, routing inbound notifications and requests to the owning session
 * by id.
 */
class AcpBackendInstance(
    config: AcpProcessConfig,
    /**
     * The connected subprocess. Defaults to the stdio transport for the
     * configured agent.
     */
    private val transport: AcpProcessTransport = NeoStdioAcpClientTransport(
        config.toAgentParameters(),
        JacksonAcpJsonMapper(acpObjectMapper()),
    ),
) : BackendInstance {

    /**
     * A SupervisorJob keeps one failing child, such as the handshake or a session's work, from
     * cancelling its siblings. Only `close` cancels the whole scope.
     */
    private val instanceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val requestTimeout: Duration = config.requestTimeout
    private val handshakeTimeout: Duration = config.handshakeTimeout
    private val accountTokenProvider = config.accountTokenProvider
    /**
     * Both port lookups read `config.ports` only, not the ports chosen after the handshake. With
     * no configured ports they stay null even if the registry later selects some.
     */
    private val accountTokenPort = config.ports?.get(BackendCapability.AccountToken)
    private val nativeConfig = config.ports?.get(BackendCapability.NativeConfig)
    /**
     * This is lazy because it touches `client`, which rethrows a connection failure.
     * `handOverAccount` only reaches it after the handshake has confirmed the agent offers the
     * account method.
     */
    private val accountTokenClient: AccountTokenClient? by lazy {
        accountTokenPort?.let { AccountTokenClient(client, config.accountSignInTimeout, it) }
    }

    /**
     * The handshake coroutine writes this on a Default thread and other threads read it. When the
     * config gives no ports, it is replaced by the registry's choice for the agent name.
     */
    @Volatile
    private var ports: BackendPorts = config.ports ?: BackendPorts.Empty

    /**
     * Becomes true only when one of the init response's auth methods has the account port's method
     * id.
     */
    @Volatile
    private var accountMethodOffered = false

    // A refused connection keeps the underlying cause for later callers.
    private val clientConnection: Result<AcpAsyncClient> = try {
        // Property initializers run in declaration order, so `connectClient` can rely on
        // `requestTimeout`, `accountTokenPort` and `nativeConfig` declared above already being
        // set.
        Result.success(connectClient())
    } catch (refused: IllegalStateException) {
        // Only IllegalStateException is captured, and its cause is stored when present. Any other
        // exception escapes the constructor.
        Result.failure(refused.cause ?: refused)
    }

    /**
     * Every access rethrows the stored connection failure, so each caller gets the same underlying
     * cause.
     */
    private val client: AcpAsyncClient
        get() = clientConnection.getOrThrow()

    @Volatile
    private var negotiatedCapabilities: BackendCapabilities? = null

    /**
     * With LAZY start nothing is sent until the first `await`. The Deferred keeps its response or
     * exception, so every caller shares one exchange and a failed handshake fails every later
     * await. The Mono timeout bounds the agent's reply by `handshakeTimeout`.
     */
    private val clientInitHandshake: Deferred<AcpSchema.InitializeResponse> = instanceScope.async(start = CoroutineStart.LAZY) {
        client.initialize().timeout(handshakeTimeout.toJavaDuration()).awaitAcpResponse(
            AcpOperation.Handshake,
            handshakeTimeout,
        ).also { response ->
            if (response.protocolVersion() != SUPPORTED_PROTOCOL_VERSION) {
                // Throwing here skips the assignments below, so `negotiatedCapabilities` stays
                // null. For example, an agent reporting version 2 yields
                // UnsupportedProtocolVersion(2, 1, …).
                throw FailureException(
                    AcpFailures.UnsupportedProtocolVersion(
                        response.protocolVersion(),
                        SUPPORTED_PROTOCOL_VERSION,
                        "The agent speaks ACP protocol version ${response.protocolVersion()}, this backend requires $SUPPORTED_PROTOCOL_VERSION",
                    ),
                )
            }
            // Without configured ports, select them from the agent name in the init response.
            ports = config.ports ?: BackendPortsRegistry.forAgentName(response.agentInfo()?.name())
            accountMethodOffered = response.authMethods().orEmpty().any { it.id() == accountTokenPort?.methodId }
            // This is assigned last. Since it is volatile, a thread that sees it non-null also
            // sees the `ports` and `accountMethodOffered` values written before it.
            negotiatedCapabilities = response.toBackendCapabilities(nativeConfig)
        }
    }

    /** Every open session, keyed by ACP sessionId. */
    private val sessions = ConcurrentHashMap<String, AcpBackendSession>()

    /** Routes subagent events and requests to their root session. */
    private val subagentRoutes = SessionEventRouter()
    /**
     * Set once by `close`. Both `ensureClientInit` and `registerSession` check it to reject work
     * after shutdown.
     */
    private val closed = AtomicBoolean(false)

    private companion object {
        /** `_meta` key namespace claimed by this backend. */
        const val JETBRAINS_META_KEY = "jetbrains"
        /** `_meta` key of the client's authentication capabilities. */
        const val AUTH_META_KEY = "auth"
        // These keys nest in the client meta as jetbrains → air → {version, capabilities}.
        const val AIR_META_KEY = "air"
        const val AIR_NATIVE_SUBAGENT_SESSIONS_CAPABILITY = "nativeSubagentSessions"
        const val AIR_ASYNC_TASKS_CAPABILITY = "asyncTasks"
        const val AIR_VERSION_KEY = "version"
        const val AIR_CAPABILITIES_KEY = "capabilities"
        /** Air capability meta version this client implements. */
        const val SUPPORTED_AIR_VERSION = 1

        /**
         * The single ACP protocol version this backend speaks. A peer on a
         * different version fails the handshake.
         */
        const val SUPPORTED_PROTOCOL_VERSION = 1

        val logger: KLogger = KotlinLogging.logger {}
    }

    /**
     * Open a session: a new ACP session (a fresh chat) or a loaded one (a
     * resumed chat). Returns the [BackendSession] handle the caller drives turns on.
     */
    override suspend fun openSession(host: EngineHost, request: BackendSessionRequest): BackendSession {
        // The handshake must finish first, because `handOverAccount` reads `accountMethodOffered`,
        // which only the handshake sets.
        ensureClientInit()
        handOverAccount()
        return when (request) {
            is BackendSessionRequest.New -> openNewSession(request)
            is BackendSessionRequest.Load -> loadExistingSession(request)
        }
    }

    /**
     * The agent's advertised capability surface from the connected `initialize`.
     * Called after [openSession]'s handshake has resolved. Fails loud when the
     * backend isn't connected yet — capabilities are only meaningful after the
     * handshake.
     */
    override fun capabilities(): BackendCapabilities = negotiatedCapabilities
        ?: error("Capabilities requested before the initialize handshake completed")

    /**
     * Hands the account tokens to the agent when it offered the account
     * method; otherwise this is a no-op.
     */
    private suspend fun handOverAccount() {
        // Each of these three returns skips the hand-over: no offer from the agent, no account
        // port, or no current tokens.
        if (!accountMethodOffered) return
        val tokenClient = accountTokenClient ?: return
        val tokens = accountTokenProvider?.current() ?: return
        (tokenClient.authenticate(tokens) as? AccountTokenOutcome.Refused)
            ?.let { throw FailureException(it.failure) }
    }

    /**
     * This is recomputed from the cached init response on each call, with the same `nativeConfig`
     * argument that the stored `negotiatedCapabilities` used.
     */
    private suspend fun connectedCapabilities(): BackendCapabilities = ensureClientInit().toBackendCapabilities(nativeConfig)

    private suspend fun openNewSession(request: BackendSessionRequest.New): BackendSession {
        // The session is registered only after the agent replies with its id. So a failed
        // `session/new` leaves nothing in `sessions`.
        val response = client.newSession(
            AcpSchema.NewSessionRequest(
                request.cwd.toString(),
                request.mcpServers.map { it.toAcpMcpServer() },
            ),
        ).awaitAcpResponse(AcpOperation.NewSession, requestTimeout)
        val sessionId = response.sessionId()
        val session = registerSession(sessionId, connectedCapabilities())
        // Bootstrap runs inline here, so the caller gets a session that has already emitted its
        // config and readiness, or has failed and closed.
        session.bootstrap { newSessionConfigs(response) }
        return session
    }

    private suspend fun loadExistingSession(request: BackendSessionRequest.Load): BackendSession {
        val sessionId = request.sessionId.value
        // A loaded session is registered right away under the requested id, before the agent has
        // confirmed the load.
        val session = registerSession(sessionId, connectedCapabilities())
        // Launched inside the session, so `openSession` returns before the load finishes. A load
        // error shows up as a SessionFailed event, not a thrown exception.
        session.launchInSession {
            session.bootstrap { loadExistingSessionConfigs(sessionId, request) }
        }
        return session
    }

    /** The options a new session starts with: 0.14.0's answer carries only its mode and model states. */
    private fun newSessionConfigs(response: AcpSchema.NewSessionResponse): List<AcpSchema.SessionConfigOption> =
        sessionConfigOptions(response.modes(), response.models())

    /** Asks the agent to load [sessionId] (it replays the chat as updates) and returns its options. */
    private suspend fun loadExistingSessionConfigs(
        sessionId: String,
        request: BackendSessionRequest.Load,
    ): List<AcpSchema.SessionConfigOption> {
        val response = client.loadSession(
            AcpSchema.LoadSessionRequest(sessionId, request.cwd.toString(), request.mcpServers.map { it.toAcpMcpServer() }),
        ).awaitAcpResponse(AcpOperation.LoadSession, requestTimeout)
        return sessionConfigOptions(response.modes(), response.models())
    }

    /** Decodes an `elicitation/create` request, reading custom-answer companions through the agent's port. */
    private fun interpretElicitation(request: AcpSchema.CreateElicitationRequest): FormElicitation =
        request.toFormElicitation(ports[BackendCapability.CustomAnswerMeta])

    /** Emits the agent's config and then readiness, or fails the session. */
    private suspend fun AcpBackendSession.bootstrap(
        initialConfig: suspend () -> List<AcpSchema.SessionConfigOption>,
    ) {
        // On success the order is always an optional config event, then SessionReady. On failure
        // it is SessionFailed followed by closing the session.
        try {
            val configs = initialConfig()
            val optionsById = toSessionConfigs(configs)
            if (optionsById.isNotEmpty()) {
                emit(BackendEvent.SessionConfigUpdated(optionsById, "bootstrap"))
            }
            emit(BackendEvent.SessionReady)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that shutting down is never reported as a bootstrap
            // failure.
            throw e
        } catch (error: Throwable) {
            logger.warn("ACP session bootstrap failed for ${this.sessionId.value}", error)
            emit(BackendEvent.SessionFailed(error.toFailure()))
            // Closing runs the session's onClose, which removes it from `sessions`.
            closeInternal()
        }
    }

    /**
     * Queries the provider's own stored-session catalog (`session/list`). A
     * provider that doesn't advertise `sessionCapabilities.list` returns no
     * sessions; it just isn't listable.
     */
    override suspend fun listSessions(request: ListSessionsRequest): List<BackendSessionSummary> {
        val capabilities = connectedCapabilities()
        // This is the registry's BackendCapability, named in full because the facade's
        // BackendCapability is imported.
        if (!capabilities.supports(com.welterex.neo.plugin.backend.registry.BackendCapability.SessionList)) return emptyList()
        // Normalizing first merges equivalent paths. For example, /a/./b and /a/b become one set
        // entry and get one listing call.
        val requestCwds = request.cwds.map { it.toAbsolutePath().normalize() }.toSet()
        // A session found under several requested cwds is kept once by id. The result is ordered
        // by `updatedAt` ascending, so the oldest come first.
        return requestCwds
            .flatMap { requestCwd -> listSessionsIn(requestCwd).filter { it.belongsTo(requestCwds) } }
            .distinctBy { it.sessionId() }
            .sortedBy { it.updatedAt() }
            .map { session ->
                BackendSessionSummary(
                    sessionId = BackendSessionId(session.sessionId()),
                    title = session.title(),
                    updatedAt = session.updatedAt(),
                    cwd = session.ownedCwd(),
                )
            }
    }

    /**
     * Pages through `session/list` for one cwd, starting with a null cursor and stopping when the
     * agent returns no next cursor.
     */
    private suspend fun listSessionsIn(requestCwd: Path): List<AcpSchema.SessionInfo> {
        val sessions = mutableListOf<AcpSchema.SessionInfo>()
        var cursor: String? = null
        do {
            val response = client.listSessions(AcpSchema.ListSessionsRequest(requestCwd.toString(), cursor, null))
                .awaitAcpResponse(AcpOperation.ListSessions, requestTimeout)
            sessions += response.sessions()
            cursor = response.nextCursor()
        } while (cursor != null)
        return sessions
    }

    /**
     * Deletes one of the provider's stored sessions. A provider that doesn't
     * advertise `sessionCapabilities.delete` throws a deterministic
     * operation-unsupported domain failure before any RPC reaches it.
     */
    override suspend fun deleteSession(sessionId: String) {
        // The capability is checked before any RPC, so an unsupported provider never receives
        // `session/delete`.
        val capabilities = connectedCapabilities()
        if (!capabilities.supports(com.welterex.neo.plugin.backend.registry.BackendCapability.SessionDelete)) {
            throw FailureException(deleteUnsupported())
        }
        client.deleteSession(AcpSchema.DeleteSessionRequest(sessionId)).awaitAcpResponse(AcpOperation.DeleteSession, requestTimeout)
    }

    /**
     * Keeps sessions whose normalized cwd is among the requested ones. A
     * session reporting a non-absolute or malformed cwd is kept with a warning;
     * any other mismatch is dropped with a warning.
     *
     * @return true to keep in the list
     */
    private fun AcpSchema.SessionInfo.belongsTo(requestCwds: Set<Path>): Boolean {
        // A null here means the reported cwd was relative or could not be parsed as a path.
        val cwd = ownedCwd()
        if (cwd == null) {
            logger.warn {
                "ACP session '${sessionId()}' reported non-absolute cwd '${cwd()}'; kept in listing"
            }
            return true
        }
        // For a request of {/work}, a session at /work/../work normalizes to /work and is kept. A
        // session at /other is dropped.
        return if (cwd in requestCwds) {
            true
        } else {
            logger.warn { "ACP session '${sessionId()}' cwd '$cwd' not in request $requestCwds; dropped" }
            false
        }
    }

    /** Absolute normalized cwd when the agent reported one, `null` when malformed. */
    private fun AcpSchema.SessionInfo.ownedCwd(): Path? = runCatching { Path.of(cwd()) }
        .getOrNull() // InvalidPathException is precisely malformedness
        ?.takeIf { it.isAbsolute }
        ?.normalize()

    /** Runs the one-shot initialize/handshake exchange and returns its response. */
    private suspend fun ensureClientInit(): AcpSchema.InitializeResponse {
        // Rejects calls after `close` before they touch the handshake Deferred.
        if (closed.get()) error("Backend is closed")
        return clientInitHandshake.await()
    }

    override suspend fun close() {
        // compareAndSet makes close run once. A concurrent second caller returns at once, possibly
        // before the first has finished.
        if (!closed.compareAndSet(false, true)) return
        try {
            // If the connection was refused there is no client, so the transport itself is closed.
            val closing = clientConnection.getOrNull()?.closeGracefully() ?: transport.closeGracefully()
            // Blocking on the close Mono is moved to the IO dispatcher so it does not tie up a
            // Default thread.
            withContext(Dispatchers.IO) {
                closing.block()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (error: Throwable) {
            logger.warn("ACP graceful close failed", error)
        } finally {
            // The finally block cancels the scope and closes the sessions even when the graceful
            // close threw.
            instanceScope.cancel()
            // A snapshot is taken because each `closeInternal` triggers onClose, which removes
            // entries from `sessions` during the loop.
            sessions.values.toList().forEach { it.closeInternal() }
        }
    }

    /**
     * Called only after the handshake, so the workflow and user-context ports come from the
     * current `ports`, including any registry selection.
     */
    private fun registerSession(sessionId: String, capabilities: BackendCapabilities): AcpBackendSession {
        val session = AcpBackendSession(
            client = client,
            sessionId = BackendSessionId(sessionId),
            parentContext = instanceScope.coroutineContext,
            requestTimeout = requestTimeout,
            capabilities = capabilities,
            workflowStop = ports[BackendCapability.WorkflowStop],
            turnTokensMeta = ports[BackendCapability.TurnTokensMeta],
            nativeConfig = nativeConfig,
            onClosed = { session ->
                if (sessions.remove(sessionId, session)) {
                    subagentRoutes.forget(sessionId)
                }
            },
        )
        // The duplicate is closed, but its onClose `remove(sessionId, session)` leaves the map
        // alone, because the map still holds the original session.
        if (sessions.putIfAbsent(sessionId, session) != null) {
            session.closeInternal()
            error("Session $sessionId is already open on this backend")
        }
        // This is checked after insertion so that a `close` whose snapshot missed this session
        // cannot leave it open.
        if (closed.get()) {
            session.closeInternal()
            error("Backend is closed")
        }
        return session
    }

    /**
     * The agent's `initialize.agentInfo.name` from the real handshake — ports
     * are selected from this name when the config gives none.
     */
    override suspend fun agentName(): String? = ensureClientInit().agentInfo()?.name()

    /**
     * Awaiting the handshake ensures `ports` already reflects any registry selection by agent
     * name.
     */
    override suspend fun backendPorts() = ensureClientInit().let { ports }

    fun processHandle(): ProcessHandle? = transport.processHandle()

    /** Marks the session named by a native config change notification as changed. */
    private fun consumeNativeConfigChange(domain: NativeConfigDomain, params: Any) {
        // Changes that the native config port cannot parse, or that name no open session, are
        // ignored.
        val sessionId = nativeConfig?.parseChange(params) ?: return
        sessions[sessionId]?.emit(BackendEvent.NativeConfigChanged(domain))
    }

    /**
     * Fans an agent-initiated `session/update` notification out to the
     * single session that owns it.
     */
    private fun consumeSessionUpdate(notification: AcpSchema.SessionNotification) {
        // Updates that `mapUpdate` turns into null are dropped. `route` may redirect a subagent's
        // session id and event to its root session.
        val event = mapUpdate(notification.update(), ports) ?: return
        val routed = subagentRoutes.route(notification.sessionId(), event)
        // A notification for an unknown session throws inside the runnable, so the Mono returned
        // to the SDK completes with an error.
        val session = sessions[routed.sessionId] ?: error("Dropping ACP notification for unknown session ${routed.sessionId}")
        session.emit(routed.event)
    }

    /**
     * Routes an agent-initiated `session/request_permission` JSON-RPC request
     * to the root session of the requesting session.
     */
    private suspend fun handlePermissionRequest(request: AcpSchema.RequestPermissionRequest): AcpSchema.RequestPermissionResponse {
        // Permissions from a subagent session are answered by its root session.
        val rootSessionId = subagentRoutes.rootSessionOf(request.sessionId())
        val session = sessions[rootSessionId]
        if (session == null) {
            logger.warn {
                "ACP permission request for unknown session ${request.sessionId()} " +
                    "(toolCallId=${request.toolCall().toolCallId()}); answering cancelled"
            }
            // Answering cancelled stops the agent from waiting forever on a request no session can
            // handle.
            return AcpSchema.RequestPermissionResponse(AcpSchema.PermissionCancelled("cancelled"))
        }
        return session.handlePermissionRequest(request)
    }

    /**
     * Routes a supported elicitation to its root session. Unsupported
     * elicitations and unknown sessions are answered as cancelled instead of
     * hanging the agent.
     */
    private suspend fun handleElicitation(elicitation: FormElicitation): AcpSchema.CreateElicitationResponse = when (elicitation) {
        is FormElicitation.Unsupported -> {
            // Unsupported forms are never shown, only logged and cancelled.
            logger.warn { "Cancelling ACP elicitation: ${elicitation.reason}" }
            AcpSchema.CreateElicitationResponse.cancel()
        }
        is FormElicitation.Supported -> {
            // As with permissions, the elicitation is resolved against the root session, not the
            // subagent session that raised it.
            val session = sessions[subagentRoutes.rootSessionOf(elicitation.sessionId)]
            if (session == null) {
                logger.warn { "ACP elicitation for unknown session ${elicitation.sessionId}; answering cancelled" }
                AcpSchema.CreateElicitationResponse.cancel()
            } else {
                session.handleSessionElicitation(elicitation.request)
            }
        }
    }

    private fun connectClient(): AcpAsyncClient {
        // The account offer entry is sent only when both an account port and a token provider
        // exist. Otherwise that field is null.
        val clientBuilder = AcpClient.async(transport)
            .clientCapabilities(
                AcpSchema.ClientCapabilities(
                    AcpSchema.FileSystemCapability(),
                    false,
                    // Form elicitation is offered; URL elicitation is not.
                    AcpSchema.ElicitationCapabilities(emptyMap<String, Any>(), null, null),
                    (nativeConfig?.clientMeta ?: emptyMap()) + mapOf(
                        // The account offer is only announced when a token provider is configured.
                        // 0.14.0's capabilities have no auth field, so it travels in _meta.
                        AUTH_META_KEY to AuthCapabilities(
                            false,
                            accountTokenPort?.takeIf { accountTokenProvider != null }?.let { mapOf(it.offerMetaKey to true) },
                        ),
                        JETBRAINS_META_KEY to mapOf(
                            AIR_META_KEY to mapOf(
                                AIR_VERSION_KEY to SUPPORTED_AIR_VERSION,
                                AIR_CAPABILITIES_KEY to listOf(
                                    AIR_NATIVE_SUBAGENT_SESSIONS_CAPABILITY,
                                    AIR_ASYNC_TASKS_CAPABILITY,
                                ),
                            ),
                        ),
                    ),
                ),
            )
            // 0.14.0 has one budget for every request, prompts included.
            .requestTimeout(requestTimeout.toJavaDuration())
            .sessionUpdateConsumer { notification ->
                Mono.fromRunnable<Void> { consumeSessionUpdate(notification) }
            }
            .requestPermissionHandler { request ->
                mono { handlePermissionRequest(request) }
            }
            .createElicitationHandler { request ->
                mono { handleElicitation(interpretElicitation(request)) }
            }
        // Registers one extension-notification handler per native config method, each tagged with
        // its config domain.
        nativeConfig?.changedMethods?.forEach { (method, domain) ->
            clientBuilder.notificationHandler(method) { params ->
                Mono.fromRunnable<Void> { consumeNativeConfigChange(domain, params) }
            }
        }
        return clientBuilder.build()
    }
}
