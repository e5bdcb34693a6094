package com.welterex.neo.plugin.engine.core

/** Why a running turn was stopped before it ended on its own. */
internal enum class TurnInterruption {
    /** The user pressed stop. */
    UserStop,

    /** The engine is being disposed. */
    Disposal,

    /** A retry takes the turn slot over. */
    RetryTakeover,
}
