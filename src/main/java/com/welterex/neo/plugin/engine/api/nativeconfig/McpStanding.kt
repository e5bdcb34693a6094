package com.welterex.neo.plugin.engine.api.nativeconfig

/**
 * An MCP server's on-disk enablement standing - the rest-state switch.
 * Two explicit states: the neutral default `Active` (no warning weight) and a deliberate
 * `Disabled`. The runtime's allowlist state is NOT config and is never represented here - it is
 * carried in separate fields (`outsideProjectAllowlist` / `rejectedByManagedSettings` / `disabledInRepo`).
 */
enum class McpStanding {
    /** On-disk enabled (the default; absent `"enabled": false`). */
    Active,

    /** Deliberately disabled (on-disk `"enabled": false`). */
    Disabled,

    /** Unknown on-disk value - preserved as raw rather than rejected. */
    Other,
}
