package com.welterex.neo.plugin.engine.api.nativeconfig

/** Where a skill / MCP came from - determines its editability. */
enum class ItemOrigin {
    /** In a project layer (`./.claude/…`, `./.mcp.json`, `./.agents/skills/…`). Editable in place. */
    Project,

    /** In a global home layer (`~/.claude/…`, `~/.codex/…`, `~/.agents/skills/…`). Editable in place. */
    Global,

    /** Contributed by an enabled plugin. Read-only here; edit through Plugin Management. */
    Builtin,
}
