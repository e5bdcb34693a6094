/*
 * Normalizes the live MCP server states reported by the runtime into a fixed set; the values are
 * informational only, and unrecognized wire values fall into Other instead of failing.
 */
package com.welterex.neo.plugin.engine.api.nativeconfig

/** The live runtime state reported by `mcpServerStatus` - INFORMATIONAL, never config. Unknown
 *  wires → [Other]. */
enum class McpRuntimeState {
    Connected,

    Cached,

    /** Not yet established (CC's `pending`, Codex's `starting`). */
    NotConnected,

    NeedsAuth,

    Failed,

    /** The server itself reports `blocked`. */
    Blocked,

    /** The runtime holds the server resolved-disabled (its explicit floor standing overridden). */
    Disabled,

    /** Unknown wire - preserved rather than rejected. */
    Other,
}
