/*
 * Classifies an MCP server's state as parsed from a vendor CLI listing, with UNKNOWN for a status
 * that cannot be determined.
 */
package com.welterex.neo.plugin.backend.facade.mcp

enum class McpServerStatus {
    /** The server is connected. */
    CONNECTED,

    /** The server needs authentication to be usable. */
    NEEDS_AUTHENTICATION,

    /** The server could not be started or reached. */
    FAILED,

    /** The server is disabled. */
    DISABLED,

    /** The status could not be determined. */
    UNKNOWN,
}
