package com.welterex.neo.plugin.backend.registry

import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.backend.facade.mcp.McpListReader
import com.welterex.neo.plugin.backend.facade.mcp.McpListReaderNoop
import com.welterex.neo.plugin.backend.facade.rules.RuleListReader
import com.welterex.neo.plugin.backend.facade.rules.RuleListReaderNoop
import com.welterex.neo.plugin.backend.facade.skills.SkillListReader
import com.welterex.neo.plugin.backend.facade.skills.SkillListReaderNoop
import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.backend.EngineHost

/**
 * A backend instance. Engine sessions use the
 * [com.welterex.neo.plugin.engine.api.backend.BackendSession] boundary.
 */
public interface BackendInstance {

    /** The capabilities this instance advertises. */
    public fun capabilities(): BackendCapabilities

    /** Open an engine session against this backend, wired to [host]. */
    public suspend fun openSession(
        host: EngineHost,
        request: BackendSessionRequest,
    ): BackendSession

    /** List persisted sessions; defaults to empty. */
    public suspend fun listSessions(request: ListSessionsRequest): List<BackendSessionSummary> = emptyList()

    /** Delete a persisted session. */
    public suspend fun deleteSession(sessionId: String)

    /** The MCP list reader; defaults to the no-op reader. */
    public fun getMcpListReader(): McpListReader = McpListReaderNoop

    /** See [getMcpListReader]. */
    public fun getRuleListReader(): RuleListReader = RuleListReaderNoop

    /** See [getMcpListReader]. */
    public fun getSkillListReader(): SkillListReader = SkillListReaderNoop

    /** This instance's [BackendPorts] bundle. Defaults to [BackendPorts.Empty]. */
    public suspend fun backendPorts(): BackendPorts = BackendPorts.Empty

    /** The agent's own name for this backend. Defaults to null. */
    public suspend fun agentName(): String? = null

    /** Close this instance. */
    public suspend fun close()
}
