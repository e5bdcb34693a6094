/*
 * Wraps a managed agent as a BackendInstance that launches the real backend only when a session
 * call first needs it, then forwards calls to it. delegate() finds the installation under root,
 * builds a process config from the arguments, environment overrides, account tokens and ports, and
 * hands it to launch; the result is cached in delegate. A mutex serialises launching and closing,
 * so at most one launch succeeds and close retires whatever is running. capabilities() throws
 * until a session call has launched the agent, and agentName() returns null until then.
 */
package com.welterex.neo.plugin.agent.managed.runtime

import com.welterex.neo.account.AccountTokensProvider
import com.welterex.neo.failure.AcpFailures
import com.welterex.neo.failure.FailureException
import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.plugin.agent.managed.definition.ManagedAgentDefinition
import com.welterex.neo.plugin.backend.acp.AcpProcessConfig
import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.backend.facade.mcp.McpListReader
import com.welterex.neo.plugin.backend.facade.mcp.McpListReaderNoop
import com.welterex.neo.plugin.backend.facade.rules.RuleListReader
import com.welterex.neo.plugin.backend.facade.rules.RuleListReaderNoop
import com.welterex.neo.plugin.backend.facade.skills.SkillListReader
import com.welterex.neo.plugin.backend.facade.skills.SkillListReaderNoop
import com.welterex.neo.plugin.backend.registry.BackendCapabilities
import com.welterex.neo.plugin.backend.registry.BackendInstance
import com.welterex.neo.plugin.backend.registry.BackendSessionRequest
import com.welterex.neo.plugin.backend.registry.BackendSessionSummary
import com.welterex.neo.plugin.backend.registry.ListSessionsRequest
import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.backend.EngineHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ManagedAgentInstance(
    private val definition: ManagedAgentDefinition,
    private val facade: PlatformFacade,
    private val arguments: List<String>,
    private val environmentOverrides: Map<String, String>,
    private val mcpListReader: McpListReader = McpListReaderNoop,
    private val ruleListReader: RuleListReader = RuleListReaderNoop,
    private val skillListReader: SkillListReader = SkillListReaderNoop,
    private val accountTokenProvider: AccountTokensProvider? = null,
    private val ports: BackendPorts = BackendPorts.Empty,
    private val launch: (AcpProcessConfig) -> BackendInstance,
) : BackendInstance {
    private val root = managedAgentRoot(facade.environment, definition.installationDirectory)
    private val mutex = Mutex()
    /**
     * Only changed under the mutex; once true, delegate() throws BackendClosed instead of
     * launching again, so a closed instance never restarts.
     */
    private var closed = false

    /**
     * Volatile so the unlocked reads in delegate(), capabilities() and agentName() see a value
     * written under the mutex.
     */
    @Volatile
    private var delegate: BackendInstance? = null

    override fun getMcpListReader(): McpListReader = mcpListReader
    override fun getRuleListReader(): RuleListReader = ruleListReader
    override fun getSkillListReader(): SkillListReader = skillListReader

    override fun capabilities(): BackendCapabilities =
        checkNotNull(delegate) { "Capabilities requested before the managed agent is launched" }.capabilities()

    override suspend fun openSession(
        host: EngineHost,
        request: BackendSessionRequest,
    ): BackendSession = delegate().openSession(host, request)

    override suspend fun listSessions(request: ListSessionsRequest): List<BackendSessionSummary> = delegate().listSessions(request)

    override suspend fun deleteSession(sessionId: String) {
        delegate().deleteSession(sessionId)
    }

    override suspend fun backendPorts(): BackendPorts = ports

    override suspend fun agentName(): String? = delegate?.agentName()

    /**
     * NonCancellable lets the lock and the retired backend's close run to the end even if the
     * caller is cancelled.
     */
    override suspend fun close() = withContext(NonCancellable) {
        val retired = mutex.withLock {
            closed = true
            // Swapped out under the lock but closed outside it; when nothing was launched the
            // function returns without closing anything.
            delegate.also { delegate = null }
        } ?: return@withContext
        retired.close()
    }

    // Launches the agent lazily; the unlocked check is the fast path once it is running.
    private suspend fun delegate(): BackendInstance {
        delegate?.let { return it }
        return mutex.withLock {
            if (closed) throw FailureException(AcpFailures.BackendClosed("Managed agent ${definition.id} is closed"))
            // Checked again under the lock because another coroutine may have finished a launch
            // while this one waited.
            delegate?.let { return it }
            // The installation lookup and the process launch may block, so they run on the IO
            // dispatcher. NonCancellable wraps that switch, so a launched backend is stored (and
            // later closed) even if the caller is cancelled while it starts.
            val replacement = withContext(NonCancellable) {
                withContext(Dispatchers.IO) {
                    val installation = requireInstalledAgent(root)
                    launch(
                        installation.acpConfig(facade.environment, arguments, environmentOverrides)
                            .copy(accountTokenProvider = accountTokenProvider, ports = ports),
                    )
                }
            }
            delegate = replacement
            replacement
        }
    }
}
