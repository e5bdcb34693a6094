package com.welterex.neo.plugin.engine.api.nativeconfig

/**
 * The informational runtime status of a live MCP server (`mcpServerStatus`). It NEVER mutates
 * [ManagedMcpServer.standing] / [ManagedMcpServer.explicitFloor] - it only gates
 * connect/restart gesture availability and drives the [RowDot] colour.
 *
 * [state] is the normalized state; [reason] carries the server-reported detail where the runtime
 * provides it (a `blocked` reason or a failure message), else `null`.
 */
data class McpRuntimeStatus(
    val state: McpRuntimeState,
    val reason: String?,
)
