/*
 * Wraps a config-built ACP backend so that session, port and lifecycle calls go straight to it,
 * while MCP, rule and skill listings come from readers built here. All three readers get the same
 * environment map and ask the delegate for the backend id each time they need it, instead of
 * holding an id fixed at construction. The rule and skill readers also take the platform's OS name
 * and home directory, which are read once when the instance is created.
 */
package com.welterex.neo.frontend.agent.infrastructure

import com.welterex.neo.platform.facade.env.PlatformEnvironment
import com.welterex.neo.plugin.backend.acp.AcpBackendInstance
import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.backend.facade.mcp.BackendMcpListReader
import com.welterex.neo.plugin.backend.facade.mcp.McpListReader
import com.welterex.neo.plugin.backend.facade.rules.BackendRuleListReader
import com.welterex.neo.plugin.backend.facade.rules.RuleListReader
import com.welterex.neo.plugin.backend.facade.skills.BackendSkillListReader
import com.welterex.neo.plugin.backend.facade.skills.SkillListReader
import com.welterex.neo.plugin.backend.registry.BackendCapabilities
import com.welterex.neo.plugin.backend.registry.BackendInstance
import com.welterex.neo.plugin.backend.registry.BackendSessionRequest
import com.welterex.neo.plugin.backend.registry.BackendSessionSummary
import com.welterex.neo.plugin.backend.registry.ListSessionsRequest
import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.backend.EngineHost

/**
 * Instance for a scanned backend — decorates a config-built instance and delegates the full
 * contract to the wrapped instance, but supplies its own [mcpListReader] ([BackendMcpListReader],
 * driven by the agent's process handle), [ruleListReader] and [skillListReader], all keyed by the
 * delegate's agent name.
 */
internal class ScannedInstance(
    private val delegate: AcpBackendInstance,
    platform: PlatformEnvironment,
    environment: Map<String, String>,
) : BackendInstance {
    /**
     * The process handle is passed as a method reference, so each lookup sees whatever handle the
     * delegate holds at that moment rather than one captured at construction.
     */
    private val mcpListReader: McpListReader = BackendMcpListReader(
        backendPackage = { delegate.agentName().orEmpty() },
        backendProcess = delegate::processHandle,
        environment = environment,
    )

    private val ruleListReader: RuleListReader = BackendRuleListReader(
        agentName = { delegate.agentName().orEmpty() },
        operatingSystem = platform.operatingSystem,
        homeDirectory = platform.homeDirectory,
        environment = environment,
    )

    /**
     * Built from the same inputs as the rule reader; only the reader type differs.
     */
    private val skillListReader: SkillListReader = BackendSkillListReader(
        agentName = { delegate.agentName().orEmpty() },
        operatingSystem = platform.operatingSystem,
        homeDirectory = platform.homeDirectory,
        environment = environment,
    )

    override fun getMcpListReader(): McpListReader = mcpListReader
    override fun getRuleListReader(): RuleListReader = ruleListReader
    override fun getSkillListReader(): SkillListReader = skillListReader
    override fun capabilities(): BackendCapabilities = delegate.capabilities()
    override suspend fun openSession(
        host: EngineHost,
        request: BackendSessionRequest,
    ): BackendSession = delegate.openSession(host, request)

    override suspend fun listSessions(request: ListSessionsRequest): List<BackendSessionSummary> =
        delegate.listSessions(request)

    override suspend fun deleteSession(sessionId: String) = delegate.deleteSession(sessionId)
    override suspend fun backendPorts(): BackendPorts = delegate.backendPorts()
    override suspend fun agentName(): String? = delegate.agentName()
    /**
     * Closing is forwarded only to the delegate; this class does not close the three readers it
     * created.
     */
    override suspend fun close() = delegate.close()
}
