package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.domain.model.mcp.JetBrainsMcpRow
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * 将当前会话（MCP/server/host 状态）组合为 [JetBrainsMcpRow] 流。
 */
internal suspend fun FlowCollector<JetBrainsMcpRow?>.emitJetBrainsMcpRow(
    model: AgentContextViewModel,
    runtime: ChatRuntime?
) = emitAll(
    runtime?.managedSession?.jetBrainsMcp
        ?.let { jetBrainsSetup ->
            combine(
                model.mcp,
                jetBrainsSetup.server.status,
                jetBrainsSetup.status,
                JetBrainsMcpRowCombine(jetBrainsSetup),
            )
        } ?: flowOf(null)
)
