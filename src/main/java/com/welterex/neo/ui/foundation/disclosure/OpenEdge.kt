package com.welterex.neo.ui.foundation.disclosure

// ── Disclosure foundation types ──────────────────────────────────────

enum class OpenEdge { Top, Bottom, Both }
