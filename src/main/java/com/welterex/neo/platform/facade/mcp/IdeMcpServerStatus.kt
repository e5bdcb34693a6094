/*
 * Lists the states the IDE's MCP server can be in, from unsupported through to running.
 */
package com.welterex.neo.platform.facade.mcp

enum class IdeMcpServerStatus {
    UNSUPPORTED,
    PLUGIN_ABSENT,
    PLUGIN_DISABLED,
    SERVER_OFF,
    RUNNING,
}
