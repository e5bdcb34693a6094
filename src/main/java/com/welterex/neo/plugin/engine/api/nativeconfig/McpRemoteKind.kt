/*
 * Names the remote transports shared by remote MCP endpoints and transports.
 */
package com.welterex.neo.plugin.engine.api.nativeconfig

/** The remote MCP transport kinds. */
enum class McpRemoteKind {
    Http,
    Sse,
}
