package com.welterex.neo.plugin.engine.core

/** Whether an event opens or closes a turn. */
internal enum class TurnBoundary { OPEN, CLOSED }
