package com.welterex.neo.plugin.engine.api.nativeconfig

/** Codex MCP-only tool-approval posture. The union of Codex's approval-mode wires the projection
 *  maps onto. Not mapped for Claude MCP. Unknown wires → [Other]. */
enum class McpApproval {
    /** `untrusted` / `never` → `NotNeeded`. */
    NotNeeded,

    /** `approve` → `Allowed`. */
    Allowed,

    /** `always` → `Required`. */
    Required,

    /** `forbidden` → `Denied`. */
    Denied,

    /** Unknown wire - preserved rather than rejected. */
    Other,
}
