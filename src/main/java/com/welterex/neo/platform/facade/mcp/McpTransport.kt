/*
 * Names the two wire transports an MCP endpoint can use: streamable HTTP or server-sent events.
 */
package com.welterex.neo.platform.facade.mcp

enum class McpTransport { STREAMABLE_HTTP, SSE }
