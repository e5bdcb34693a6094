package com.welterex.neo.plugin.engine.core

/**
 * Lifecycle state of the engine as seen by dispatch.
 */
internal enum class EngineLiveness { Alive, Closing, SessionDead }
