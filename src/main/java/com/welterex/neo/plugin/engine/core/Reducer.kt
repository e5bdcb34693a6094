/*
 * A reducer's state depends only on its initial state and the ordered events folded into it.
 */
package com.welterex.neo.plugin.engine.core

/**
 * A projection of the session log: state built by folding stored
 * [EngineEvent]s, starting from [initialState].
 */
interface Reducer<S> {
  val initialState: S

  /** Fold [event] into [state]. */
  fun fold(
    state: S,
    event: StoredEngineEvent,
  ): S
}
