/*
 * Resolves a target to the port set of the first backend that recognizes it, falling back to
 * BackendPorts.Empty. The target can be a config entry's args, an agent name or a managed agent
 * directory. Consumers never name a backend directly; they project optional ports from whatever
 * set comes back.
 */
package com.welterex.neo.plugin.backend.facade

import com.welterex.neo.agent.maintenance.config.AgentConfigEntry
import com.welterex.neo.plugin.backend.facade.claude.ClaudeBackend
import com.welterex.neo.plugin.backend.facade.codex.CodexBackend
import com.welterex.neo.plugin.backend.facade.managed.managedAgentPorts

/**
 * 端口注册表：后端无关消费点经此按目标取端口视图，再投影可选表面。
 */
object BackendPortsRegistry {
    /**
     * List order is the tie-break: when both backends recognize the same token, ClaudeBackend's
     * ports are returned.
     */
    private val backends: List<Backend> = listOf(ClaudeBackend, CodexBackend)

    // catalog 目录：各 backend 注册的 entry；新 backend 接入=注册即出现在目录。
    val catalogEntries: List<CatalogEntryPort>
        get() = backends.mapNotNull { it.ports[BackendCapability.CatalogEntry] }

    // AgentConfigEntry → 该 entry 所属 backend 的端口；不识别走 empty。
    fun forEntry(entry: AgentConfigEntry): BackendPorts = forArguments(entry.args)

    // agent 名 → 端口；不识别 → empty。
    fun forAgentName(name: String?): BackendPorts = backends.firstOrNull { it.recognizes(name) }?.ports ?: BackendPorts.Empty

    // managed agent 目录 → 端口。
    fun forManagedAgent(agentDirectory: String): BackendPorts = managedAgentPorts(agentDirectory)

    // args → backend 端口：按 args 顺序取第一个被某 backend 识别的 token（同一 token 按 backends 顺序判）。
    // 无匹配返 empty（不抛）。
    internal fun forArguments(arguments: List<String>): BackendPorts =
        arguments.firstNotNullOfOrNull { argument -> backends.firstOrNull { it.recognizes(argument) } }?.ports ?: BackendPorts.Empty
}
