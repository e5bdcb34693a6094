package com.welterex.neo.plugin.backend.registry

import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.backend.facade.mcp.McpListReader
import com.welterex.neo.plugin.backend.facade.rules.RuleListReader
import com.welterex.neo.plugin.backend.facade.skills.SkillListReader
import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.backend.EngineHost
import kotlinx.coroutines.flow.StateFlow

/**
 * The backend registry. It exposes the catalog, the instance state per backend id, and the
 * operations on each backend (session creation / listing / deletion, capabilities, native config list readers).
 */
public interface BackendRegistry {

    /** The catalog; consumers branch on [BackendCatalog]. */
    public val catalog: StateFlow<BackendCatalog>

    /** Reload the definitions and publish the catalog. */
    public suspend fun reloadDefinitions()

    /** Observe one backend instance's state. */
    public fun instanceState(backendId: String): StateFlow<BackendInstanceState>

    /** Open an engine session on [backendId] bound to [host]. */
    public suspend fun openSession(
        backendId: String,
        host: EngineHost,
        request: BackendSessionRequest,
    ): BackendSession

    /** List persisted sessions for [backendId]. */
    public suspend fun listSessions(
        backendId: String,
        request: ListSessionsRequest,
    ): List<BackendSessionSummary>

    /** The capabilities of [backendId]. */
    public fun capabilities(backendId: String): BackendCapabilities

    /** Delete a persisted session for [backendId]. */
    public suspend fun deleteSession(
        backendId: String,
        sessionId: String,
    )

    /** The MCP native-config list reader for [backendId]. */
    public suspend fun mcpListReader(backendId: String): McpListReader

    /** The rules native-config list reader for [backendId]. */
    public suspend fun ruleListReader(backendId: String): RuleListReader

    /** The skills native-config list reader for [backendId]. */
    public suspend fun skillListReader(backendId: String): SkillListReader

    /** The [BackendPorts] bundle for [backendId]. Defaults to [BackendPorts.Empty]. */
    public suspend fun backendPorts(backendId: String): BackendPorts = BackendPorts.Empty

    /** The agent's own name for [backendId]. Defaults to null. */
    public suspend fun agentName(backendId: String): String? = null

    /** Disconnect the instance of [backendId]. */
    public suspend fun disconnect(backendId: String)

    /** Dispose the registry. */
    public suspend fun dispose()
}
